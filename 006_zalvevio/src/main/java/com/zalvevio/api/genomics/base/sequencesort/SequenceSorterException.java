/*
 * Unchecked sorting failure, built from a message, a cause, or both, so callers need not declare
 * it.
 */
package com.zalvevio.api.genomics.base.sequencesort;

public class SequenceSorterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SequenceSorterException(String message, Throwable cause) {
		super(message, cause);
	}

	public SequenceSorterException(String message) {
		super(message);
	}

	public SequenceSorterException(Throwable cause) {
		super(cause);
	}
}
