package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

/**
 * Thrown to indicate that a {@linkplain DynamicTokenKeyStrategy} was unable to get the values.
 */
public class DynamicTokenKeyStrategyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of getValues need not declare it; the cause keeps the underlying
	 * failure, such as a DynamicKeyCallableException.
	 */
	public DynamicTokenKeyStrategyException(String message, Throwable cause) {
		super(message, cause);
	}

	public DynamicTokenKeyStrategyException(String message) {
		super(message);
	}

	public DynamicTokenKeyStrategyException(Throwable cause) {
		super(cause);
	}

}
