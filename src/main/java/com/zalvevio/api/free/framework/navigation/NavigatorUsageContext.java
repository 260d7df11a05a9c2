package com.zalvevio.api.free.framework.navigation;

/**
 * A context a navigator may be shown in, asked about through
 * {@link Navigator#isUseInContext(NavigatorUsageContext)}. The known contexts are in
 * {@link NavigatorUsageContexts}; two contexts with the same name are equal.
 */
public final class NavigatorUsageContext {

	private final String name;

	public NavigatorUsageContext(String name) {
		if (name == null) {
			throw new NullPointerException("name cannot be null");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NavigatorUsageContext && name.equals(((NavigatorUsageContext) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
