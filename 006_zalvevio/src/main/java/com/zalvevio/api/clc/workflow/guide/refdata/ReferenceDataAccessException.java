/*
 * Unchecked exception declared by the ReferenceDataAccessor lookups when reference data cannot be
 * resolved, carrying a message, a cause or both.
 */
package com.zalvevio.api.clc.workflow.guide.refdata;

public class ReferenceDataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReferenceDataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReferenceDataAccessException(String message) {
		super(message);
	}

	public ReferenceDataAccessException(Throwable cause) {
		super(cause);
	}

}
