/*
 * Checked exception declared by the acquire handles' getProgress; each constructor passes its
 * message, and optionally a cause, straight to Exception.
 */
package com.zalvevio.api.clc.referencedata.acquire;

public class ReferenceDataAcquireException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReferenceDataAcquireException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReferenceDataAcquireException(String message) {
		super(message);
	}
}
