/*
 * Checked exception that always carries both a message and an underlying cause.
 */
package com.zalvevio.api.clientserver.tools.http;

public class MalformedRedirectURLException extends Exception {
	private static final long serialVersionUID = 1L;

	public MalformedRedirectURLException(String m, Throwable exc){
		super(m, exc);
	}
	
	

}
