package com.zalvevio.api.free.datatypes;

/**
 * {@code TypedClcTableModel} represents a {@code TableModel} which can return
 * the types of its columns.
 */
public interface TypedClcTableModel extends ClcTableModel {

    /**
     * Gets the column class.
     *
     * @param col
     *            the col
     * @return {@code Object.class} if this model does not represent any actual
     *         types as such.
     */
    public Class<?> getColumnClass(int col);
     
    /**
     * Returns the column description to be used in dialogs. By default, this
     * returns the same value as {@link ClcTableModel#getColumnName(int)}
     * 
     * @param col
     *            the column that is shown
     * @return the string that will be shown
     */
    public default String getColumnDescription(int col) {
        // Override when dialogs need text other than the column header; the default keeps both the
        // same.
        return getColumnName(col);
    }

    /**
     * Indicates whether this model contains secondary data that does not fit in
     * the main table.
     * 
     * @param col
     *            column that may contain secondary data
     * @return {@code true} if a column contains secondary data, {@code false}
     *         otherwise
     */
    public default boolean containsSecondaryData(int col) {
        // The default says no column holds secondary data; models with extra data override it per
        // column.
        return false;
    }
     
}
