package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

/**
 * Indicates that invoking a dynamic key callable failed
 */
public class DynamicKeyCallableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of invoke and invokeCallable need not declare it.
	 */
	public DynamicKeyCallableException(String message, Throwable cause) {
		super(message, cause);
	}

	public DynamicKeyCallableException(String message) {
		super(message);
	}

}
