/*
 * Presents a TypedClcTableModel unchanged, forwarding each column, row, value and header query to
 * it. It adds a per-cell validation lookup from a two-dimensional array indexed first by row, then
 * by column.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.CellValidation;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.ValidatedTableModel;

public class ValidatedTableModelImpl implements ValidatedTableModel {
    private TypedClcTableModel tableModel;
    /**
     * May be null, meaning no cell has a validation; when set, it is indexed with the same row and
     * column numbers as the wrapped model.
     */
    CellValidation[][] validations;

    public ValidatedTableModelImpl(TypedClcTableModel tableModel, CellValidation[][] validationMap) {
        this.tableModel = tableModel;
        validations = validationMap;
    }

    public Class<?> getColumnClass(int columnIndex) {
        return tableModel.getColumnClass(columnIndex);
    }

    public String getColumnDescription(int columnIndex) {
        return tableModel.getColumnDescription(columnIndex);
    }

    public boolean containsSecondaryData(int columnIndex) {
        return tableModel.containsSecondaryData(columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return tableModel.getValueAt(rowIndex, columnIndex);
    }

    public String getColumnName(int columnIndex) {
        return tableModel.getColumnName(columnIndex);
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getHeaderText() {
        return tableModel.getHeaderText();
    }

    /**
     * A null array gives null for every cell; otherwise the entry at [rowIndex][columnIndex] is
     * returned, which may itself be null, and indices outside the array throw
     * ArrayIndexOutOfBoundsException.
     */
    public CellValidation getValidationOnCell(int rowIndex, int columnIndex) {
        if (validations == null) {
            return null;
        }
        return validations[rowIndex][columnIndex];
    }
}
