package com.zalvevio;

public interface Scope {
	/**
	 * ScopedValue treats a null result as no value stored.
	 */
	Object get(String key);

	void set(String key, Object value);

	void remove(String key);
}
