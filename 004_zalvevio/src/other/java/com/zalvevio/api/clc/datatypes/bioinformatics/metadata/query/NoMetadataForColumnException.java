/*
 * Signals that a lookup had no column of the requested name. It carries the object and the column
 * name so that callers can report or handle the failure.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An exception indicating that an object has metadata, but not in the specified column.
 */
public class NoMetadataForColumnException extends MetadataLookupException {

	private static final long serialVersionUID = 1;
	private final ClcObject object;
	private final String columnName;
	
	public NoMetadataForColumnException(String message, ClcObject object, String column) {
		super(message);
		this.object = object;
		this.columnName = column;
	}
	
	public NoMetadataForColumnException(ClcObject object, String column) {
		// The object is appended through string conversion, so a null object reads as null in the
		// message.
		this("No metadata for column " + column + " for object " + object, object, column);
	}
	
	public ClcObject getObject() {
		return object;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
}
