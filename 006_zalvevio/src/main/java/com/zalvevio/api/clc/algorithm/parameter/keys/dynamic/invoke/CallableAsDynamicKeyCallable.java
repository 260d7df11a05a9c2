/*
 * Adapts a plain Callable to DynamicKeyCallable by ignoring the invocation input and returning, or
 * throwing, whatever call() does.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

import java.util.concurrent.Callable;

public class CallableAsDynamicKeyCallable<T> implements DynamicKeyCallable<T> {

	private final Callable<T> callable;

	public CallableAsDynamicKeyCallable(Callable<T> callable) {
		this.callable = callable;
	}
	
	@Override
	public T invoke(DynamicKeyCallableInput input) throws InterruptedException, Exception {
		return callable.call();
	}

}
