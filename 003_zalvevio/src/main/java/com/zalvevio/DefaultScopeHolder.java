/*
 * Holds the static default Scope, initially the shared MapScope, which ScopedValue reads when it
 * is built.
 */
package com.zalvevio;

public class DefaultScopeHolder {
	
	private static Scope scope = MapScope.INSTANCE;

	public static void setScope(Scope scope) {
		DefaultScopeHolder.scope = scope;
	}

	public static Scope getScope() {
		if (scope == null) {
			throw new IllegalStateException("DefaultScope not initialized");
		}
		return scope;
	}

}
