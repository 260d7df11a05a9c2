package com.zalvevio.api.clc.print.fo;

/**
 * Report provider exception
 */
public class FOProviderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param msg
	 */
	public FOProviderException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * 
	 * @param throwable
	 */
	public FOProviderException(Throwable throwable) {
		// Wraps checked parser, I/O and XML parsing failures in an unchecked exception.
		super(throwable);
	}
}
