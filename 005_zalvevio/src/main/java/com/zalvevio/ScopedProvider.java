/*
 * Lazily creates one instance per key in a Scope and returns that same instance on later calls,
 * using a Factory to create and set it up. Creation, set and remove all lock on the factory, so
 * providers sharing a factory wait on each other.
 */
package com.zalvevio;

public class ScopedProvider<T> {

	private final Factory<T> factory;
	private final String key;
	private final Scope scope;

	public ScopedProvider(Scope scope, String key, Factory<T> factory) {
		this.scope = scope;
		this.key = key;
		this.factory = factory;
	}

	/**
	 * The default scope is read once here, so a later DefaultScope.setScope call does not change
	 * which scope this provider uses.
	 */
	public ScopedProvider(String key, AbstractFactory<T> factory) {
		this(DefaultScope.getScope(), key, factory);
	}

	@SuppressWarnings("unchecked")
	public T get() {
		Object instance = scope.get(key);
		if (instance == null) {
			synchronized (factory) {
				// re-read under the lock so concurrent callers share one instance
				instance = scope.get(key);
				if (instance == null) {
					instance = factory.createInstance();
					// The instance is stored before initialize runs, so initialize code that asks
					// this provider again on the same thread finds it and does not create a second
					// one; the lock is reentrant.
					scope.put(key, instance);
					factory.initialize((T) instance);
				}
			}
		}
		return (T) instance;
	}

	public void set(T t) {
		synchronized (factory) {
			scope.put(key, t);
		}
	}

	public void remove() {
		synchronized (factory) {
			scope.remove(key);
		}
	}

}
