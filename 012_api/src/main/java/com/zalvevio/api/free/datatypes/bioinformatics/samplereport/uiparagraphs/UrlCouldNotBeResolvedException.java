/*
 * A final checked exception for a URL that cannot be resolved; each constructor passes its
 * arguments straight to Exception.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.uiparagraphs;

/**
 * Thrown if a URL could not be resolved.
 *
 */
public final class UrlCouldNotBeResolvedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UrlCouldNotBeResolvedException() {
	}

	/**
	 * Lets the caller turn off suppressed exceptions and stack trace capture.
	 */
	public UrlCouldNotBeResolvedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public UrlCouldNotBeResolvedException(String message, Throwable cause) {
		super(message, cause);
	}

	public UrlCouldNotBeResolvedException(String message) {
		super(message);
	}

	public UrlCouldNotBeResolvedException(Throwable cause) {
		super(cause);
	}

}
