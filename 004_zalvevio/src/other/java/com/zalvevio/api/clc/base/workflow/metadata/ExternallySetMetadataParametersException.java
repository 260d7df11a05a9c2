/*
 * Unchecked error raised when the stored metadata parameters can't be parsed, decoded or
 * deserialized.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class ExternallySetMetadataParametersException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExternallySetMetadataParametersException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExternallySetMetadataParametersException(String message) {
		super(message);
	}

}
