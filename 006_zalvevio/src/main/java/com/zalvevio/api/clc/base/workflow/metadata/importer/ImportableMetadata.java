/*
 * Tabular metadata to import: column names plus rows, each row read by column and tied to an
 * object name, with lookup of the row for a given object.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface ImportableMetadata
{
	// Meta-Data
	interface Row
	{
		String getObjectName() throws ImportableMetadataException;
		String getValue(String columnName) throws ImportableMetadataException;
		
		@Override
		int hashCode();
		@Override
		boolean equals(Object object);
	}
	
	/**
	 * The default compares identity only.
	 */
	default boolean isSameAs(ImportableMetadata other)
	{
		return this == other;
	}
	List<String> getColumnNames();
	
	// Data
	List<? extends Row> getRows();
	Row getRow(ClcObject object) throws NoRowForObjectException;
}
