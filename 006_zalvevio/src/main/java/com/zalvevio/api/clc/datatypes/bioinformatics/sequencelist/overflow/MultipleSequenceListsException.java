/*
 * Unchecked exception that the overflow builders declare when their whole content is too large for
 * a single sequence list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

public class MultipleSequenceListsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MultipleSequenceListsException(String message, Throwable cause) {
		super(message, cause);
	}

	public MultipleSequenceListsException(String message) {
		super(message);
	}
}
