/*
 * Exposes a ClcTableModel through the RepaintableTableModel API by forwarding column count, names,
 * row count, cell values and header text to the wrapped model. Column class, tooltip and
 * default-column flags come from the wrapped model only when it is a TypedClcTableModel; otherwise
 * the superclass answers. The wrapped model is fixed at construction and never replaced.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class DelegatingRepaintableTableModel extends RepaintableTableModel {


    private static final long serialVersionUID = -4865743096109694795L;
    
    private final ClcTableModel model;

    public DelegatingRepaintableTableModel(Tabular model) {
        super();
        // The Tabular's table model is read once here, so a Tabular that later returns a different
        // model is not followed.
        this.model = model.getTableModel();
    }

    public DelegatingRepaintableTableModel(ClcTableModel model) {
        super();
        this.model = model;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (model instanceof TypedClcTableModel) {
            // Typed models supply per-column classes, which lets table renderers pick
            // type-specific display; untyped models fall back to the superclass default.
            return ((TypedClcTableModel)model).getColumnClass(columnIndex);
        } else {
            return super.getColumnClass(columnIndex);
        }
    }
    
    @Override
    public String getToolTip(int columnIndex) {
        if (model instanceof TypedClcTableModel) {
            // The column description of a typed model becomes the header tooltip.
            return ((TypedClcTableModel)model).getColumnDescription(columnIndex);
        } else {
            return super.getToolTip(columnIndex);
        }
    }
    
    @Override
    public boolean[] getDefaultColumns() {
        // The array length comes from the superclass, and its entries are overwritten only for
        // typed models; e.g. a column with secondary data gets false and is hidden by default.
        boolean[] result = super.getDefaultColumns();
        if (model instanceof TypedClcTableModel) {
            for (int i = 0; i < result.length; i++) { // True makes for default column, so we set true if not secondary column.
                result[i] = !((TypedClcTableModel)model).containsSecondaryData(i);
            }
        }
        return result;
    }
    
    @Override
    public String getHeaderText() {
        return model.getHeaderText();
    }

}
