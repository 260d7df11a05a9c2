package com.zalvevio.progene.base.workflow.metadata;

/**
 * A metadata value could not be found or read.
 */
public class MetadataValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetadataValueException(String message) {
		super(message);
	}

	public MetadataValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
