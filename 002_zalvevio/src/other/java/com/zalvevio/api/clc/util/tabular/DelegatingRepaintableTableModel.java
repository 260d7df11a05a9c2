package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

/**
 * Special version of {@link RepaintableTableModel} that can be used
 * to describe a tabular element.
 * 
 */
public class DelegatingRepaintableTableModel extends RepaintableTableModel {

    /**
     * Constructs a new instance from a {@link Tabular} instance.
     * @param tableElement The element that should be used.
     */
    public DelegatingRepaintableTableModel(Tabular tableElement) {
        // The model is fetched once; every later call delegates to this reference.
        this.model = tableElement.getTableModel();
    }
    
    /**
     * Constructs a new instance from a table model that can be directly delegated to.
     * @param model The model to delegate to.
     */
    public DelegatingRepaintableTableModel(ClcTableModel model) {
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
    public Object getValueAt(int row, int col) {
        return model.getValueAt(row, col);
    }
    
    @Override
    public Class<?> getColumnClass(int column) {
        // Only a TypedClcTableModel supplies column types and descriptions. Other models fall back
        // to the superclass behaviour.
        return (model instanceof TypedClcTableModel) ? 
            ((TypedClcTableModel) model).getColumnClass(column) : super.getColumnClass(column);
    }
    
    @Override
    public String getToolTip(int column) {
        return (model instanceof TypedClcTableModel) ?
            ((TypedClcTableModel) model).getColumnDescription(column) : super.getToolTip(column);
    }
    
    @Override
    public boolean[] getDefaultColumns() {
        // The superclass array decides how many columns are covered. With a typed model, columns
        // holding secondary data are not shown by default.
        boolean[] defaults = super.getDefaultColumns();
        if (model instanceof TypedClcTableModel) {
            TypedClcTableModel typed = (TypedClcTableModel) model;
            for (int i = 0; i < defaults.length; i++) {
                defaults[i] = !typed.containsSecondaryData(i);
            }
        }
        return defaults;
    }
        
    @Override
    public String getHeaderText() {
    	return model.getHeaderText();
    }
     

    private static final long serialVersionUID = -4865743096109694795L;
    private final ClcTableModel model;

}
