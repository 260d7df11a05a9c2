package com.zalvevio.framework;

/**
 * A task that may throw exceptions.
 */
interface ThrowingTask {

	/**
	 * Implementations may throw any exception, and the caller decides how to handle it.
	 */
	void perform() throws Exception;
}
