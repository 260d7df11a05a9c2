/*
 * Unchecked exception that carries only a message string.
 */
package com.zalvevio.api.genomics.base.algo.combinedvariantcaller;

public class IllegalMatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalMatchException(String string) {
		super(string);
	}

}
