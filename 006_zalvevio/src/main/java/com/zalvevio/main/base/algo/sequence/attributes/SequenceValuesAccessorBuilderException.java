/*
 * Checked exception that finish throws when the table file fails to load or validate, or when the
 * taxonomy download fails.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

public class SequenceValuesAccessorBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	public SequenceValuesAccessorBuilderException(String message) {
		super(message);
	}

	public SequenceValuesAccessorBuilderException(Throwable cause) {
		super(cause);
	}

	public SequenceValuesAccessorBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
