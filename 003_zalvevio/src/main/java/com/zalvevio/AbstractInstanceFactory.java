/*
 * Base factory whose initialize hook does nothing; subclasses supply only createInstance.
 */
package com.zalvevio;

public abstract class AbstractInstanceFactory<T> implements InstanceFactory<T> {

	@Override
	abstract public T createInstance();

	@Override
	public void initialize(T value) {
		// Nop
	}

}
