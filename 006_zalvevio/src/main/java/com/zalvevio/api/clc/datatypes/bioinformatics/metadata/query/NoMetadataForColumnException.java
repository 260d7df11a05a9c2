/*
 * Lookup failure for a column name that keeps the object and the column, so callers can tell which
 * pair failed.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.free.datatypes.ClcObject;

public class NoMetadataForColumnException extends MetadataLookupException {

	private static final long serialVersionUID = 1L;
	private final ClcObject object;
	private final String columnName;

	public NoMetadataForColumnException(String message, ClcObject object, String columnName) {
		super(message);
		this.object = object;
		this.columnName = columnName;
	}

	public NoMetadataForColumnException(ClcObject object, String columnName) {
		// The default message embeds the object's string form and the column name.
		this("No metadata for column " + columnName + " for object " + object, object, columnName);
	}

	public ClcObject getObject() {
		return object;
	}

	public String getColumnName() {
		return columnName;
	}

}
