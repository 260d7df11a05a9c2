/*
 * A checked exception for a missing view part type; each constructor passes its arguments straight
 * to Exception.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

/**
 * Exception relating to SampleReport viewing.
 *
 */
public class NoSuchViewPartTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchViewPartTypeException() {
	}

	/**
	 * Lets the caller turn off suppressed exceptions and stack trace capture.
	 */
	public NoSuchViewPartTypeException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public NoSuchViewPartTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoSuchViewPartTypeException(String message) {
		super(message);
	}

	public NoSuchViewPartTypeException(Throwable cause) {
		super(cause);
	}

}
