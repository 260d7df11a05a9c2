package com.zalvevio.progene.base.workflow.metadata;

/**
 * A row of metadata values, looked up by column name.
 */
public interface MetadataValueSourceRow {
	/**
	 * An unknown column may give null or an exception, depending on the implementation.
	 */
	String getValueAt(String columnName) throws MetadataValueException;

	/**
	 * Row equality is part of the contract; MetadataValueSourceRowImpl keeps identity equality.
	 */
	@Override
	int hashCode();
	
	@Override
	boolean equals(Object obj);
}
