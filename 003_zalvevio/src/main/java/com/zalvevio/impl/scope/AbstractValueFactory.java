/*
 * A ValueFactory whose postInit does nothing, so subclasses supply only createInstance.
 */
package com.zalvevio.impl.scope;

public abstract class AbstractValueFactory<T> implements ValueFactory<T> {
	public abstract T createInstance();
	public void postInit(T instance) {
	}
}
