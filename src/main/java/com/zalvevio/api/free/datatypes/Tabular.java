package com.zalvevio.api.free.datatypes;

/**
 * Data that can be shown as a table.
 */
public interface Tabular {

	/**
	 * Returns a table model showing the data.
	 */
	public ClcTableModel getTableModel();
}
