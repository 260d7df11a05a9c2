/*
 * Checked exception for failures while reading metadata, with an optional cause;
 * NoRowForObjectException extends it.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

public class ImportableMetadataException extends Exception
{
	private static final long serialVersionUID = 1l;
	
	public ImportableMetadataException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
	
	public ImportableMetadataException(final String message)
	{
		super(message);
	}
}
