package com.zalvevio.api.free.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for a table.
 */
public interface ClcTableModel {
    /**
     * Gets the content of a cell.
     *
     * @param row the row
     * @param col the col
     * @return the value
     */
    Object getValueAt(int row, int col);

    /**
     * Gets the names for the top of the columns.
     *
     * @param col the column id
     * @return the name of the column
     */
    String getColumnName(int col);

    /**
     * Gets the number of rows in the table.
     *
     * @return the number of rows
     */
    int getRowCount();

    /**
     * Gets the number of columns in the table.
     *
     * @return the number of columns
     */
    int getColumnCount();

    /**
     * Gets the header text.
     *
     * @return the header text
     */
    String getHeaderText();

    /**
     * Gets the names of all the columns, in order.
     *
     * @return the names of the columns
     */
    default List<String> getColumnNames() {
        List<String> names = new ArrayList<>(getColumnCount());
        for (int col = 0; col < getColumnCount(); col++) {
            names.add(getColumnName(col));
        }
        return names;
    }
}
