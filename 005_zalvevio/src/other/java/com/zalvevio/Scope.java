/*
 * Key-to-object store that providers use to hold their instances.
 */
package com.zalvevio;

public interface Scope {

	public abstract Object get(String key);

	public abstract void put(String key, Object value);

	public abstract void remove(String key);

}
