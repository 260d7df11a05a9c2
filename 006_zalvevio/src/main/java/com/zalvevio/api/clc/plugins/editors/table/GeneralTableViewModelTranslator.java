package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.gui.components.ClcTable;

import javax.swing.table.TableColumn;

public abstract class GeneralTableViewModelTranslator {
    protected abstract ClcTable getTable();
    protected abstract SearchTableModel getSearchTableModel();

    public int getModelRow(int viewRow) {
        SearchTableModel searchTableModel = getSearchTableModel();
        ClcTable table = getTable();
        // Two steps, in this order: the sorter maps the view row to its unsorted row, then the
        // search model maps that filtered row to the underlying model row. The table model must be
        // a TableSorter, or the cast fails.
        return searchTableModel.modelIndex(((TableSorter) table.getModel()).modelIndex(viewRow));
    }

    /**
     * The result has the same length as the input, so an empty selection gives an empty array.
     */
    public int[] getModelRows(int[] viewSelection) {
        int[] modelRows = new int[viewSelection.length];
        for (int i = 0; i < modelRows.length; i++) {
            modelRows[i] = getModelRow(viewSelection[i]);
        }
        return modelRows;
    }

    public int getModelCol(int viewColumn) {
        // When columns cannot be added or removed, the view column index is returned as the model
        // index.
        if (!isSetOfColumnsModifiable()) {
            return viewColumn; // We can simply skip the following work, since the model columns are the view columns
        }
        ClcTable table = getTable();
        TableColumn selectedColumn = table.getColumnModel().getColumn(viewColumn);
        TableColumn[] columns = getOriginalColumns(); // return columns as present in the model
        // Although column order can be changed by users and columns can also become invisible thereby
        // altering the column state, the identity of the TableColumn object actually does not change,
        // so using that as a comparator is usually safe.
        // However, if the set of columns changes, then a search won't work,
        // so that case must be handled by not delegating to the basic implementation in the case
        // where the set of columns can change.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == selectedColumn) {
                return i;
            }
        }
        // The view column is not among the original columns.
        return -1;
    }

    protected boolean isSetOfColumnsModifiable() {
        return false;
    }

    /**
     * Subclasses that return true from isSetOfColumnsModifiable must override this.
     */
    protected TableColumn[] getOriginalColumns() {
        throw new UnsupportedOperationException("This must be implemented if isSetOfColumnsModifiable returns true");
    }
}
