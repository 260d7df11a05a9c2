package com.zalvevio.baseimplementation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class loader can be used to load plugin classes.
 */
public class PluginClassLoader extends java.net.URLClassLoader {

	/**
	 * Create a new loader with the current thread context class loader as
	 * a parent.
	 */
	public PluginClassLoader() {
		// Starts with no URLs. Files are added later through addFile.
		super(new URL[0], Thread.currentThread().getContextClassLoader());
	}


	/**
	 * Create a new loader with the supplied class loader as the parent
	 */
	public PluginClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}


	/**
	 * Add a file to the class loader. This can then be subsequently used to load classes
	 * from that file.
	 */
	public void addFile(File f) throws Exception {
		// addURL appends, so files added earlier are searched first.
		addURL(f.toURL());
	}

	/**
	 * Here this is the same as addFile. EncryptedClassLoader gives the two methods different
	 * meanings.
	 */
	public void addClassFile(File classFile) throws Exception {
		addFile(classFile);
	}

}
