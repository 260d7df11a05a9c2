package com.zalvevio;

/**
 * Defines a generic factory for T instances. When T instances should enable sharing,
 * check out the {@link ScopedValue} class
 *
 * @see {@link ScopedValue}
 */
public interface InstanceFactory<T> {
	T createInstance();

	void initialize(T initialValue);
}
