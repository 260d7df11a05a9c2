/*
 * Unchecked exception for failures while building report XML or FO output.
 */
package com.zalvevio.api.clc.print.fo;

public class FOProviderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FOProviderException(String message) {
		super(message);
	}
	public FOProviderException(Throwable cause) {
		super(cause);
	}
}
