/*
 * Lazily creates a value with its ValueFactory on the first get and stores it in a Scope under a
 * fixed key; set replaces the value and remove clears it.
 */
package com.zalvevio.impl.scope;

public class ScopeProperty<T> {

	private final ValueFactory<T> constructor;
	private final String key;
	private final Scope scope;
	
	
	public ScopeProperty(Scope scope, String key, ValueFactory<T> factory) {
		this.scope = scope;
		this.key = key;
		constructor = factory;
	}
	
	/**
	 * DefaultScope.instance() is read once here, so a later DefaultScope.init does not move this
	 * property to the new scope.
	 */
	public ScopeProperty(String key, AbstractValueFactory<T> factory) {
		this(DefaultScope.instance(), key, factory);
	}
	
	@SuppressWarnings("unchecked")
	public T get() {
		T t = (T) scope.get(key);
		if (t == null) {
			// Double-checked creation: the re-read under the lock stops two threads both calling
			// createInstance. The lock is the factory, so properties that share a factory also
			// share the lock.
			synchronized (constructor) {
				// another thread may have created the value while we waited for the lock
				t = (T) scope.get(key);
				if (t == null) {
					t = constructor.createInstance();
					scope.put(key, t);
					// postInit runs after put, so a get from another thread can return the value
					// before postInit has finished.
					constructor.postInit(t);
				}
			}
		}
		return t;
	}
	
	public void set(T value) {
		synchronized (constructor) {
			scope.put(key, value);
		}
	}
	
	public void remove() {
		synchronized (constructor) {
			scope.remove(key);
		}
	}
	
}
