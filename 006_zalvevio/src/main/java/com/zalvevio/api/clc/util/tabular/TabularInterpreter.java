package com.zalvevio.api.clc.util.tabular;

import java.util.Date;

/**
 * This interface provides metadata based on a tabular formatted data source, as an {@link com.zalvevio.api.free.datatypes.ClcTableModel}.
 */
public interface TabularInterpreter {

	/**
	 * @return Number of rows including unlabeled
	 */
	public int getRowCount();

	/**
	 * @return Number of columns including unlabeled
	 */
	public int getColumnCount();

	/**
	 * @param columnNo The column index
	 * @return The column type (string, integer, decimal, boolean). Note that this type is only a suggestion.
	 * @throws IndexOutOfBoundsException if the columnNo is invalid
	 */
	public TabularColumnType getSuggestedColumnType(int columnNo) throws IndexOutOfBoundsException;

	/**
	 * @param rowNo The row index
	 * @param columnNo The column index
	 * @return true if the value is blank, false otherwise
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public boolean isBlank(int rowNo, int columnNo) throws IndexOutOfBoundsException;

	/**
	 * @param rowNo The row index
	 * @return true if all cells in that row are all blank, false otherwise
	 * @throws IndexOutOfBoundsException if the row index is invalid
	 */
	public boolean isBlankRow(int rowNo) throws IndexOutOfBoundsException;

	/**
	 * @param columnNo The column index
	 * @return true if all cells in that column are all blank, false otherwise
	 * @throws IndexOutOfBoundsException if the column index is invalid
	 */
	public boolean isBlankColumn(int columnNo) throws IndexOutOfBoundsException;

	/**
	 * Get the value at the cell in the table interpreted using the suggested column type.
	 * @return The decimal value
	 * 
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @throws TabularColumnValueException if the cell could not be interpreted as a decimal range
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public double getDecimalValue(int rowNo, int columnNo)  throws TabularColumnValueException, IndexOutOfBoundsException;


	/**
	 * Get the value at the cell in the table interpreted using the suggested column type.
	 * @return The integer value
	 * 
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @throws TabularColumnValueException if the cell could not be interpreted as a integer range
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public long getIntegerValue(int rowNo, int columnNo) throws TabularColumnValueException, IndexOutOfBoundsException;


	/**
	 * Get the value at the cell in the table interpreted using the suggested column type.
	 * @return True if this cell has the indicating that it has a state. Accepted 'true' values are "true","yes",["1"]. Accepted 'false' values include "false", "no", ["0", "-1"]
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @throws TabularColumnValueException if the cell could not be interpreted as a boolean
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public boolean getBooleanValue(int rowNo, int columnNo) throws TabularColumnValueException, IndexOutOfBoundsException;

	/**
	 * Get the value at the cell in the table interpreted using the suggested column type.
	 * @return The date value
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @throws TabularColumnValueException if the cell could not be interpreted as a date
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public Date getDateValue(int rowNo, int columnNo) throws TabularColumnValueException, IndexOutOfBoundsException;


	/**
	 * Get the value at the cell in the table interpreted using the suggested column type.
	 * @return The string value. Never null.
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @throws TabularColumnValueException if the cell could not be interpreted as string
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public String getStringValue(int rowNo, int columnNo) throws TabularColumnValueException, IndexOutOfBoundsException;


	/**
	 * Get a formatted representation the value  suitable for presentation in a GUI, representing the data as it is interpreted by the table modeller.
	 * @param rowNo The row index containing the cell
	 * @param columnNo The column index containing the cell
	 * @return The formatted value
	 * @throws IndexOutOfBoundsException if either row or column index is invalid
	 */
	public String getFormattedValue(int rowNo, int columnNo) throws IndexOutOfBoundsException;
}
