package com.zalvevio;

public interface Scope {
	/**
	 * ScopedValue treats a null result as no value stored.
	 */
	Object get(String key);

	void set(String key, Object value);

	/**
	 * The same as set; ScopedProvider stores its values through this name.
	 */
	default void put(String key, Object value) {
		set(key, value);
	}

	void remove(String key);
}
