/*
 * Unchecked error for failures in building, serializing or deserializing an input object metadata
 * mapping.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class InputObjectMetadataMappingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InputObjectMetadataMappingException(String message, Throwable cause) {
		super(message, cause);
	}

	public InputObjectMetadataMappingException(String message) {
		super(message);
	}

	public InputObjectMetadataMappingException(Throwable cause) {
		super(cause);
	}

}
