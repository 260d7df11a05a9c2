package com.zalvevio.api.base.useragent;

/**
 * Thrown when a user agent cannot be created or reached.
 */
public class UserAgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserAgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserAgentException(String message) {
		super(message);
	}
}
