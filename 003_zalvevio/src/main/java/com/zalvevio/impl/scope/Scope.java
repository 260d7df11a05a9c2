/*
 * A string-keyed store that ScopeProperty reads from, writes to and clears values in.
 */
package com.zalvevio.impl.scope;

public interface Scope {

	public Object get(String key);
	
	public void put(String key, Object value);
	
	public void remove(String key);
	
}
