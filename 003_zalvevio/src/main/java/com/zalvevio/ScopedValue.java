/*
 * Lazily creates one value per key in a Scope through a factory, and lets callers replace or drop
 * it; all three operations lock on the factory.
 */
package com.zalvevio;

public class ScopedValue<T> {
	
	private final InstanceFactory<T> factory;
	private final String key;
	private final Scope scope;

	public ScopedValue(Scope scope, String key, InstanceFactory<T> factory) {
		this.scope = scope;
		this.key = key;
		this.factory = factory;
	}

	public ScopedValue(String key, AbstractInstanceFactory<T> factory) {
		// Reads the default scope once, here, so a later setScope does not affect this value.
		this(DefaultScopeHolder.getScope(), key, factory);
	}

	@SuppressWarnings("unchecked")
	public T get() {
		Object value = scope.get(key);
		if (value == null){
			synchronized (factory) {
				// Re-read under the lock so only one instance gets created
				value = scope.get(key);
				if (value == null){
					value = factory.createInstance();
					// Stored before initialize, so an initialize that calls get on this key finds
					// the instance instead of creating another.
					scope.set(key, value);
					factory.initialize((T)value);
				}
			}
		}
		return (T) value;
	}

	public void set(T value) {
		synchronized (factory) {
			scope.set(key, value);
		}
	}

	public void remove() {
		synchronized (factory) {
			scope.remove(key);
		}
	}
}
