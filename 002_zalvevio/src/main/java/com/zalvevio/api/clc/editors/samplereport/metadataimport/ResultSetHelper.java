package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper for reading column names and values from a result set.
 */
interface ResultSetHelper {
	/**
	 * Returns the column names from a result set.
	 * @param rs the result set
	 * @return The column names in the result set.
	 */
	public String[] getColumnNames(ResultSet rs) throws SQLException;

	/**
	 * Returns a set of string values from the current row in a result set.
	 * @param rs the result set
	 * @return The values.
	 */
	public String[] getColumnValues(ResultSet rs) throws SQLException, IOException;
}
