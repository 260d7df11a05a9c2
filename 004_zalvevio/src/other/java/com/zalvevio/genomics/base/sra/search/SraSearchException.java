/*
 * Checked, non-final exception that can hold a message, a cause or both; unlike the two final
 * exception classes here, it can be subclassed.
 */
package com.zalvevio.genomics.base.sra.search;

public class SraSearchException extends Exception {

	private static final long serialVersionUID = -529523283726501425L;

	public SraSearchException(Exception e) {
		super(e);
	}
	
	public SraSearchException(String message) {
		super(message);
	}
	
	public SraSearchException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
