/*
 * Singleton Scope backed by a concurrent map, so gets and sets from many threads need no outside
 * locking.
 */
package com.zalvevio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapScope implements Scope {

	public static MapScope INSTANCE = new MapScope();

	/** The same shared scope as INSTANCE, under the name DefaultScope reads. */
	public static MapScope instance = INSTANCE;
	
	Map<String, Object> values;

	private MapScope() {
		values = new ConcurrentHashMap<>();
	}
	
	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public void set(String key, Object value) {
		// ConcurrentHashMap rejects null keys and values, so setting null throws
		// NullPointerException rather than clearing.
		values.put(key,value);
	}
	@Override
	public void remove(String key){
		values.remove(key);
	}

}
