package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

import java.util.concurrent.Callable;

/**
 * An object which can invoke dynamic key callables.
 */
public interface DynamicKeyCallableInvokable {
	
	/**
	 * Make a new builder for getting values from the specified callable.
	 */
	<T> DynamicKeyInvocationBuilder<T> forCallable(DynamicKeyCallable<T> callable);
	
	/**
	 * Invoke a normal {@linkplain Callable}. This is a simplified case of
	 * {@linkplain #forCallable(DynamicKeyCallable)}.
	 * 
	 * @param description
	 *   the description of the action happening.
	 * @param callable
	 *   The method to call
	 * 
	 * @throws DynamicKeyCallableException if the operation failed or was cancelled for any reason.
	 */
	<T> T invokeCallable(String description, Callable<T> callable) throws DynamicKeyCallableException;
	
}
