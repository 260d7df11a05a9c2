/*
 * Unchecked failure to get a file from a key value; LocalFileKeyImpl wraps a null URL or an
 * InvalidClcUrlException in it.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

public class GetFileFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GetFileFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public GetFileFailedException(String message) {
		super(message);
	}

	public GetFileFailedException(Throwable cause) {
		super(cause);
	}

}
