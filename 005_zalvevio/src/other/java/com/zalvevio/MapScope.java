/*
 * Scope backed by one concurrent map, exposed through a single static instance that DefaultScope
 * uses initially.
 */
package com.zalvevio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapScope implements Scope {
	private MapScope() {
	}

	public static MapScope instance = new MapScope();

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, Object t) {
		values.put(key, t);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	/**
	 * ConcurrentHashMap rejects null keys and values, so a put with a null value throws
	 * NullPointerException.
	 */
	Map<String, Object> values = new ConcurrentHashMap<String, Object>();
}
