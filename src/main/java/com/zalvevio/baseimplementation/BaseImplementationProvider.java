package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.plugin.PluginManager;

/**
 * Gives the class loader that sees the base implementation and the installed plugins, so that
 * serializers, cloners and command factories resolve bean and command classes through it. Every
 * accessor returns the same loader: the plugin class loader once one is set, else the loader of
 * the plugin API.
 */
public final class BaseImplementationProvider {

	private BaseImplementationProvider() {
	}

	public static ClassLoader getClassLoader() {
		return PluginManager.getClassLoader();
	}

	public static ClassLoader getInstance() {
		return getClassLoader();
	}

	public static ClassLoader get() {
		return getClassLoader();
	}

	public static ClassLoader getImplementation() {
		return getClassLoader();
	}

	public static ClassLoader getDefault() {
		return getClassLoader();
	}

	public static ClassLoader getCloneContext() {
		return getClassLoader();
	}
}
