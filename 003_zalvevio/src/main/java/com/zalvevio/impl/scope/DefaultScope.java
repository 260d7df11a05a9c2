/*
 * Holds the Scope that ScopeProperty uses when none is given. It starts as SingletonScope.INSTANCE
 * until init replaces it, and instance() throws once it has been set to null.
 */
package com.zalvevio.impl.scope;

public class DefaultScope {

	private static Scope INSTANCE = SingletonScope.INSTANCE;
	
	public static void init(Scope defaultScope) {
		INSTANCE = defaultScope;
	}
	
	public static Scope instance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("DefaultScope not initialized");
		}
		return INSTANCE;
	}
	
}
