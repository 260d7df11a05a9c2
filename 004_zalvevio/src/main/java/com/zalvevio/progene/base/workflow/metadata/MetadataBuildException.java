/*
 * Checked exception signalling that building metadata failed, with an optional underlying cause.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class MetadataBuildException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public MetadataBuildException(String message) {
		super(message);
	}
	
	public MetadataBuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
