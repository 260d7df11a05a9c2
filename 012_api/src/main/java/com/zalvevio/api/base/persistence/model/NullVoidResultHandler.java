package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Null-result handler that does nothing. A shared instance is available as NULL_INSTANCE.
 */
public class NullVoidResultHandler extends VoidResultHandler {
	/**
	 * Shared stateless instance for callers that want neither the result nor the failure.
	 * Exceptions passed to it are silently dropped.
	 */
	public static final VoidResultHandler NULL_INSTANCE = new NullVoidResultHandler();
	/**
	 * Method for handling the result of a void method.
	 */
	@Override
	protected void handleResult() {
	}
	/**
	 * Method for handling any exception thrown during a persistence operation.
	 * @param pe
	 */
	@Override
	protected void handleException(PersistenceException pe) {
	}
}
