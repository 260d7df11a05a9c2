package com.zalvevio.api.clc.util.tabular;

/**
 * This enumeration provides the possible types of a column in the {@link com.zalvevio.api.free.datatypes.ClcTableModel}.
 */
public enum TabularColumnType {

	/**
	 * Represents a decimal (floating-point, double) value in a table.
	 */
	DECIMAL,

	/**
	 * Represents an integer (whole number, long) value in a table.
	 */
	INTEGER,

	/**
	 * Represents a boolean value in a table.
	 */
	BOOLEAN,

	/**
	 * Represents a timestamp value in a table.
	 * @todo Define and implement a better date time representation in a table, i.e. support times with different precision (day level, second level, etc) and different types of defaults (UTC vs specific time zone)
	 */
	DATE,

	/**
	 * Represents a general string value in a table.
	 */
	STRING
}
