/*
 * Checked exception for failures in getting a destination or its container, with constructors for
 * a message, a cause, or both.
 */
package com.zalvevio.api.clc.base.algo.destination;

public class DestinationAccessorException extends Exception {
	private static final long serialVersionUID = 1L;

	public DestinationAccessorException(String s, Throwable ex) {
		super(s, ex);
	}

	public DestinationAccessorException(String s) {
		super(s);
	}

	public DestinationAccessorException(Throwable ex) {
		super(ex);
	}
}
