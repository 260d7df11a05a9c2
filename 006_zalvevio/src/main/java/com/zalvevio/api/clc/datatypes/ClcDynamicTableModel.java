/*
 * A read-only Swing table model that holds rows of strings under a fixed array of column names,
 * and notifies listeners when rows are appended, removed or cleared. For serialization it replaces
 * itself with a CLCTableModelValue holding the column names and a two-dimensional string array.
 * restoreState rebuilds the rows from that value.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.CLCTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

public class ClcDynamicTableModel extends RepaintableTableModel implements Replaceable, TableModel {

    private static final long serialVersionUID = 1L;

    private String[] columnNames;
    private List<List<String>> rows = new ArrayList<List<String>>();

    public ClcDynamicTableModel() {
    }

    public ClcDynamicTableModel(String[] columnNames) {
        super();
        this.columnNames = columnNames;
    }

    /**
     * Each array row is copied into its own list, and row lengths are not checked against the
     * column names, so {{"a","b"},{"c"}} gives rows of size 2 and 1.
     */
    public ClcDynamicTableModel(String[] columnNames, String[][] table) {
        super();
        this.columnNames = columnNames;

        for (int i = 0; i < table.length; i++) {
            List<String> tmpcols = new ArrayList<String>(table[i].length);
            for (int j = 0; j < table[i].length; j++)
                tmpcols.add(table[i][j]);
            rows.add(tmpcols);
        }

    }

    /**
     * Copies the outer list and every row list, so the result shares no list with this model; the
     * String cells themselves are shared.
     */
    private List<List<String>> cloneTable() {
        List<List<String>> newRows = new ArrayList<List<String>>();
        for (int i = 0; i < rows.size(); i++)
            newRows.add(new ArrayList(rows.get(i)));

        return newRows;
    }

    /**
     * The array is sized by row count and column count, so each row needs at least getColumnCount
     * entries or get(j) throws IndexOutOfBoundsException. Extra cells are dropped: with 3 columns,
     * the 4th cell of a 4-cell row is lost.
     */
    private String[][] tableToStringArray() {
        String[][] stringRep = new String[getRowCount()][getColumnCount()];
        for (int i = 0; i < stringRep.length; i++)
            for (int j = 0; j < stringRep[i].length; j++)
                stringRep[i][j] = rows.get(i).get(j);

        return stringRep;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CLCTableModelValue rv = new CLCTableModelValue();
        rv.columnNames = columnNames;
        rv.table = tableToStringArray();
        return rv;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        CLCTableModelValue rv = (CLCTableModelValue) value;
        // A temporary model built through the array constructor turns the value's arrays into
        // lists. Its names and a copy of its rows then replace this model's state, which fires no
        // table event.
        ClcDynamicTableModel tmp = new ClcDynamicTableModel(rv.columnNames, rv.table);
        this.columnNames = tmp.getAllColumnNames();
        this.rows = tmp.cloneTable();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        // An out-of-range column throws ArrayIndexOutOfBoundsException.
        return columnNames[column];
    }

    public String[] getAllColumnNames() {
        return columnNames;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex).get(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // A non-String value throws ClassCastException. No change event is fired here.
        rows.get(row).set(column, (String) value);
    }

    public void addRow(List<String> newRow) throws IllegalArgumentException {
        // The row must have exactly one item per column. The caller's list is stored itself, not
        // copied, so later changes to it change the table.
        if (newRow.size() != getColumnCount())
            throw new IllegalArgumentException("Number of row items does not match number of columns");


        this.rows.add(newRow);
        // The new row is always last, so both bounds of the inserted range are rows.size() - 1.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void removeRow(int rowIndex) throws IndexOutOfBoundsException {
        if (!(0 <= rowIndex && rowIndex < rows.size()))
            throw new IndexOutOfBoundsException("Row index out of bounds: " + rowIndex);

        this.rows.remove(rowIndex);
        this.fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public void clear() {
        // The guard keeps an empty table from firing a deletion event with the range 0 to -1.
        if (rows.size() > 0) {
            int oldRowCount = rows.size();

            this.rows.clear();
            this.fireTableRowsDeleted(0, oldRowCount - 1);
        }
    }

}
