/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.zalvevio.api.clientserver.tools.http;

public class MaxRedirectsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaxRedirectsException(String m) {
		super(m);
	}

}
