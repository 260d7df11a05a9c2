package com.zalvevio.api.base.plugin;

import java.util.jar.JarFile;

/**
 * Supplied by a plugin to check its own jar before the plugin is registered.
 */
public interface PluginValidator {

	/**
	 * Sets the jar of the plugin to check.
	 */
	void setJarFile(JarFile jarFile);

	/**
	 * @return true if the plugin may be registered.
	 */
	boolean validate();

}
