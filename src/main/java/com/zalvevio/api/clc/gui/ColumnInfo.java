package com.zalvevio.api.clc.gui;

/**
 * Describes one column of a table whose rows are objects of type <code>R</code>: its name, and
 * how the value of a row is found.
 *
 * @param <R> the type of the rows
 */
public interface ColumnInfo<R>
{
	/**
	 * @return the name shown in the column header
	 */
	String getColumnName();

	/**
	 * @param row the object of the row
	 * @return the value shown in this column for the row
	 */
	Object getValue(R row);
}
