/*
 * Checked exception signalling a problem with a metadata row, with an optional underlying cause.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class MetadataRowException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public MetadataRowException(String message) {
		super(message);
	}
	
	public MetadataRowException(String message, Throwable cause) {
		super(message, cause);
	}

}
