/*
 * Unchecked exception with the usual message and cause constructors, so callers need not declare
 * it, unlike the checked ClcObjectLoaderException.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class ImportTransformerException extends RuntimeException {

	public ImportTransformerException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

	public ImportTransformerException(String message) {
		super(message);
	}

	public ImportTransformerException(Throwable cause) {
		super(cause);
	}

	
}
