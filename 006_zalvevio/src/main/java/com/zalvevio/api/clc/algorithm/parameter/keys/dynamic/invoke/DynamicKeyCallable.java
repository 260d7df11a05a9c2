package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

/**
 * A callable that can be invoked through a {@linkplain DynamicKeyCallableInvokable}. When invoked it gets an instance of
 * {@linkplain DynamicKeyCallableInput} which gives access to the activity, for example to report progress.
 */
public interface DynamicKeyCallable<T> {

	/**
	 * Perform the call.
	 * 
	 * @throws InterruptedException
	 *   If the thread this was called on is interrupted and the task can not be completed.
	 * @throws Exception
	 *   Any exception from getting the values.
	 */
	T invoke(DynamicKeyCallableInput input) throws InterruptedException, Exception;
	
}
