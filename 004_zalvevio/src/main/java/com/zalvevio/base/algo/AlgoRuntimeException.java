/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.zalvevio.base.algo;

public class AlgoRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AlgoRuntimeException(String message) {
		super(message);
	}
}
