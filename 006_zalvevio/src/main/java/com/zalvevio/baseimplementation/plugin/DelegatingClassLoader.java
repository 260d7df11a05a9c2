package com.zalvevio.baseimplementation.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * The {@code ClassLoader} used in the Client by default. This classloader shall
 * delegate the process of loading classes to the system classloader in normal
 * operation. During startup the delegation can be changed to load classes from
 * the internal commercial {@code ClcClassLoader} for plugins. When plugins are
 * finished loading the {@code ClassLoader} shall again change its delegation
 * to the system classloader.
 */

public class DelegatingClassLoader extends ClassLoader {

	protected static DelegatingClassLoader instance;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DelegatingClassLoader getSharedInstance() {
		if (instance == null) {
			instance = new DelegatingClassLoader();
		}
		return instance;
	}

	/**
	 * Initializes the plugin class loader which takes over the loading of
	 * plugins.
	 * 
	 * @return the new plugin class loader
	 */
	public ClcClassLoader initPluginClassLoader() {
		currentDeletageClassLoader = systemClassLoader;
		// The plugin loader's parent is a new ClcClassLoader over the system loader, so plain
		// plugin jars passed to addJar end up in that inner loader.
		pluginClassLoader = new CLCCommercialClassLoader(new ClcClassLoader(systemClassLoader));
		// From here on, classes, resources and assertion settings all go to the plugin loader
		// until unRegisterPlugiClassLoader is called.
		currentDeletageClassLoader = pluginClassLoader;
		return pluginClassLoader;
	}

	/**
	 * finishes the plugin loading by delegating future class loading to the system
	 * {@code ClassLoader}
	 * 
	 * @param cl
	 */
	public void unRegisterPlugiClassLoader(ClcClassLoader cl) {
		// The argument is ignored and the current plugin loader is dropped. Classes it already
		// loaded stay loaded.
		currentDeletageClassLoader = systemClassLoader;
		pluginClassLoader = null;
	}

	/**
	 * Captured from the thread that creates this instance. It must be declared before
	 * currentDeletageClassLoader, whose initializer reads it.
	 */
	private final ClassLoader systemClassLoader = Thread.currentThread().getContextClassLoader();
	private ClcClassLoader pluginClassLoader;

	private ClassLoader currentDeletageClassLoader = systemClassLoader;

	@Override
	public void clearAssertionStatus() {
		currentDeletageClassLoader.clearAssertionStatus();
	}

	@Override
	public URL getResource(String name) {
		return currentDeletageClassLoader.getResource(name);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return currentDeletageClassLoader.getResourceAsStream(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return currentDeletageClassLoader.getResources(name);
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Only this overload is redirected. loadClass(String, boolean) keeps ClassLoader's default
		// path through this loader's own parent.
		return currentDeletageClassLoader.loadClass(name);
	}

	@Override
	public void setClassAssertionStatus(String className, boolean enabled) {
		currentDeletageClassLoader.setClassAssertionStatus(className, enabled);
	}

	@Override
	public void setDefaultAssertionStatus(boolean enabled) {
		currentDeletageClassLoader.setDefaultAssertionStatus(enabled);
	}

	@Override
	public void setPackageAssertionStatus(String packageName, boolean enabled) {
		currentDeletageClassLoader.setPackageAssertionStatus(packageName, enabled);
	}

}
