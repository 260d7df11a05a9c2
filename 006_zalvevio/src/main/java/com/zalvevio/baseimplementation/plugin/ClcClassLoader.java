package com.zalvevio.baseimplementation.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A specialized version of URLClassloader. The addJar method is added which
 * allows jar Files to be added to the library paths.
 */
public class ClcClassLoader extends URLClassLoader {

	/**
	 * Constructs a new ClcClassloader.
	 */
	public ClcClassLoader() {
		// The default parent is the context class loader of the thread constructing this loader,
		// not necessarily the system loader.
		super(new URL[] {}, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Constructs a new ClcClassloader with the parent Classloader set to the
	 * parent param.
	 *
	 * @param parent
	 *            the parent Classloader.
	 */
	public ClcClassLoader(ClassLoader parent) {
		super(new URL[] {}, parent);
	}

	/**
	 * Adds the jar to be accessible by the classloader.
	 *
	 * @param jarFile
	 *            the File representing the jar.
	 * @throws Exception
	 */
	public void addJar(File jarFile) throws Exception {
		addURL(jarFile.toURL());
	}

	/**
	 * Adds the jar to be accessible by the classloader.
	 *
	 * @param jarFile
	 *            the File representing the jar.
	 * @throws Exception
	 */
	public void addCommercialJar(File jarFile) throws Exception {
		// Here a commercial jar is treated like a plain jar. CLCCommercialClassLoader overrides
		// this method to decrypt instead.
		addJar(jarFile);
	}

}
