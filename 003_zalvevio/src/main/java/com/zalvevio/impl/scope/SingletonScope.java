/*
 * A single shared Scope backed by a ConcurrentHashMap, so get, put and remove are each
 * thread-safe. The private constructor makes INSTANCE the only instance.
 */
package com.zalvevio.impl.scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingletonScope implements Scope {

	public static SingletonScope INSTANCE = new SingletonScope();

	Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

	private SingletonScope() {
	}

	@Override
	public Object get(String key) {
		Object o = instances.get(key);
		return o;
	}

	@Override
	public void put(String key, Object value) {
		// ConcurrentHashMap rejects null keys and values, so a put with null throws
		// NullPointerException.
		instances.put(key, value);
	}

	@Override
	public void remove(String key) {
		instances.remove(key);
	}
}
