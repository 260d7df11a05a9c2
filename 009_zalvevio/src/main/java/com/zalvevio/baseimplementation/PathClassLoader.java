/*
 * URLClassLoader that starts with no URLs and extends its search path as files are added; the
 * no-argument constructor makes the current thread's context class loader the parent.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class PathClassLoader extends URLClassLoader {

	public PathClassLoader() {
		// Default parent is the context class-loader
		super( new URL[0], Thread.currentThread().getContextClassLoader() );
	}

	public PathClassLoader( ClassLoader parent ) {
		super( new URL[0], parent );
	}

	/**
	 * registerLocation forwards here, so a subclass that overrides addLocation also changes what
	 * registerLocation does.
	 */
	public void addLocation( File f ) throws Exception {
		addURL( f.toURL() );
	}

	public void registerLocation( File f ) throws Exception {
		addLocation( f );
	}
}
