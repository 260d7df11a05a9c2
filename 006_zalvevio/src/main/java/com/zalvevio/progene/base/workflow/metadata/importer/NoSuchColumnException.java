/*
 * Import failure raised when a requested column is absent. It keeps the missing name and the names
 * that were available. The message shows both, e.g. "No such column Age, has [Name, Sample]" for a
 * list of two names.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;

import java.util.Collection;

public class NoSuchColumnException extends ImportableMetadataException {

	private static final long serialVersionUID = 1L;

	private final String columnName;
	private final Collection<String> availableColumnNames;

	public NoSuchColumnException(String columnName, Collection<String> availableColumnNames) {
		super("No such column " + columnName + ", has " + availableColumnNames);
		this.columnName = columnName;
		// The collection reference is stored as passed in. Changes the caller makes later show
		// through getAvailableColumnNames but not in the message, which was built at construction.
		this.availableColumnNames = availableColumnNames;
	}

	public String getColumnName() {
		return columnName;
	}

	public Collection<String> getAvailableColumnNames() {
		return availableColumnNames;
	}

}
