/*
 * Adapts a TypedClcTableModel to FilterableRepaintableTableModel by forwarding column description
 * and secondary-data queries to the wrapped model.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

public class TypedTableModelAsRepaintableTableModel extends FilterableRepaintableTableModel {

    private static final long serialVersionUID = 1L;
    private final TypedClcTableModel tableModel;

    public TypedTableModelAsRepaintableTableModel(TypedClcTableModel tableModel) {
        this.tableModel = tableModel;
    }

    @Override
    public TypedClcTableModel getTableModel() {
        return tableModel;
    }

    @Override
    public String getColumnDescription(int col) {
        return tableModel.getColumnDescription(col);
    }

    @Override
    public String getToolTip(int columnIndex) {
        return getColumnDescription(columnIndex);
    }

    @Override
    public boolean containsSecondaryData(int col) {
        return tableModel.containsSecondaryData(col);
    }

}
