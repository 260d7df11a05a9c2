/*
 * Checked exception raised when a metadata table cannot be built, such as an empty or ragged
 * array.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class MetadataValueParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetadataValueParseException(String message) {
		super(message);
	}

	public MetadataValueParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
