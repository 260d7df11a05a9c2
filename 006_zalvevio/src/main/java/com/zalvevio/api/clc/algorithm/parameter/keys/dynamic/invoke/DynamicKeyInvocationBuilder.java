package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

/**
 * A builder for invoking an operation, possibly long running, while getting the values of a dynamic key.
 * <p>
 * An instance can be obtained by {@linkplain DynamicKeyCallableInvokable#forCallable(DynamicKeyCallable)}.
 * </p>
 */
public interface DynamicKeyInvocationBuilder<T> {

	/**
	 * Set a description of the operation. The description can be used to display a title text to the user
	 * or log text.
	 */
	DynamicKeyInvocationBuilder<T> description(String description);
	
	/**
	 * Mark the invocation as one for which progress information is meaningful. The invoked code is then expected to report
	 * its progress.
	 */
	DynamicKeyInvocationBuilder<T> progressable();
	
	/**
	 * Mark the invocation as one that can be cancelled by the user.
	 */
	DynamicKeyInvocationBuilder<T> cancellable();

	/**
	 * Invoke the callable.
	 * <p>
	 * If the operation was cancelled, the cancelled exception is thrown.
	 * </p>
	 * 
	 * @return the value obtained by the callable's invoke method.
	 */
	T invoke() throws DynamicKeyCallableCancelledException, DynamicKeyCallableException;
	
}
