/*
 * Pairs a typed table model with a grid of per-cell validations. Every table query is forwarded
 * unchanged to the wrapped model, and only getValidationOnCell reads the grid.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.CellValidation;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.ValidatedTableModel;

public class ValidatedTableModelComposite implements ValidatedTableModel {
    private TypedClcTableModel tableModel;

    /**
     * Indexed as [row][column], using the same coordinates as the wrapped model; may be null.
     */
    CellValidation[][] cellValidations;

    public ValidatedTableModelComposite(TypedClcTableModel tableModel, CellValidation[][] cellValidations) {
        this.tableModel = tableModel;
        this.cellValidations = cellValidations;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return tableModel.getColumnClass(col);
    }

    @Override
    public String getColumnDescription(int col) {
        return tableModel.getColumnDescription(col);
    }

    @Override
    public boolean containsSecondaryData(int col) {
        return tableModel.containsSecondaryData(col);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(row, column);
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    @Override
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public String getHeaderText() {
        return tableModel.getHeaderText();
    }

    @Override
    public CellValidation getValidationOnCell(int row, int column) {
        // A null grid means no cell has a validation, so null is returned without indexing.
        // Otherwise the entry is returned as stored, which may itself be null. Indices outside the
        // grid throw ArrayIndexOutOfBoundsException.
        if(cellValidations == null) {
            return null;
        }
        return cellValidations[row][column];
    }

}
