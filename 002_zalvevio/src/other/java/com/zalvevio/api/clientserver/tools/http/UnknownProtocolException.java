/*
 * Message-only checked exception; no cause can be attached.
 */
package com.zalvevio.api.clientserver.tools.http;

public class UnknownProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownProtocolException(String m){
		super(m);
	}

}
