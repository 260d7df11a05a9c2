/*
 * Holds the process-wide Scope used when a provider is built without one, starting as the shared
 * MapScope instance.
 */
package com.zalvevio;

public class DefaultScope {

	static public void setScope(Scope defaultScope) {
		scope = defaultScope;
	}

	private static Scope scope = MapScope.instance;

	public static Scope getScope() {
		if (scope == null) {
			throw new IllegalStateException("DefaultScope not initialized");
		}
		return scope;
	}

}
