/*
 * Keeps shared values in a plain HashMap keyed by string; a later put replaces the earlier value
 * and getShared returns null for unknown keys.
 */
package com.zalvevio.api.free.editors.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is not necessarily Thread safe. 
 */
public class DefaultGroupedEditorsContext implements GroupedEditorsContext {

	private final Map<String, Object> map = new HashMap<String, Object>();
	
	public void putShared(String key, Object object) {
		map.put(key, object);
	}

	public Object getShared(String key) {
		return map.get(key);
	}

	public void clearShared(String key) {
		map.remove(key);
	}

}
