package com.zalvevio.api.base.persistence.model;

/**
 * Receives the outcome of an asynchronous persistence operation: its result, or the exception
 * it ended with, through the same argument.
 */
public interface ResultHandler {

	/**
	 * @param result the result of the operation, or the exception it ended with.
	 */
	void callHandler(Object result);

}
