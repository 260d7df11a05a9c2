/*
 * Supplies values for ScopeProperty: createInstance builds a value, then postInit runs on it once
 * stored.
 */
package com.zalvevio.impl.scope;

public interface ValueFactory<T> {
	public T createInstance();
	public void postInit(T instance);
}
