/*
 * Checked exception that passes a message, and optionally an underlying cause, straight to
 * Exception.
 */
package com.zalvevio.api.base.useragent;

public class DrmaaExceptionUA extends Exception {

	private static final long serialVersionUID = 8233249406160775757L;

	public DrmaaExceptionUA(String message, Throwable cause) {
		super(message, cause);
	}

	public DrmaaExceptionUA(String message) {
		super(message);
	}
}
