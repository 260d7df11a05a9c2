package com.zalvevio.baseimplementation.plugin;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.baseimplementation.license.Encrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads classes stored as encrypted ".clcclass" resources from jars added with addCommercialJar.
 * Plain jars go to the parent ClcClassLoader instead.
 */
public final class CLCCommercialClassLoader extends ClcClassLoader {

	private ClcClassLoader clcParent;

	/**
	 * Construct with the parent of all ClcClassloaders. (normally the System
	 * Class loader)
	 *
	 * @param cl
	 *            the parent classloader.
	 */
	public CLCCommercialClassLoader(ClcClassLoader cl) {
		super(cl);
		clcParent = cl;
	}

	@Override
	public final void addJar(File jarFile) throws Exception {
		// Plain jars are added to the parent, so their classes are found by parent-first
		// delegation and never pass through decryption here.
		clcParent.addJar(jarFile);
	}

	@Override
	public final void addCommercialJar(File jarFile) throws Exception {
		addURL(jarFile.toURL());
	}

	@Override
	public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = null;
		// find the class in previously loaded classes
		c = findLoadedClass(name);

		// try the parent classloader first
		try {
			// The parent is tried first. A ClassFormatError from the parent is swallowed so the
			// encrypted lookup below still gets a chance.
			c = getParent().loadClass(name);
		} catch (ClassNotFoundException | ClassFormatError e) {
		}

		if (c == null) {
			try {
				c = findClass(name);
			} catch (ClassNotFoundException ignore) {
				// Asking the parent again rethrows its ClassNotFoundException when neither source
				// has the class.
				return getParent().loadClass(name);
			}
		}

		// resolve the classfile if enabled
		if (resolve) {
			resolveClass(c);
		}

		// return a reference to the class
		return c;
	}

	/**
	 * Looks for the encrypted class resource, decrypts it and defines the
	 * class.
	 */
	@Override
	protected final Class<?> findClass(String name) throws ClassNotFoundException {

		// Look for the encrypted class file
		String classResource = name.replace('.', '/') + ".clcclass";
		// Only names ending in ".clcclass" are looked up, so a plain ".class" resource of the same
		// name is never defined by this loader.
		URL classURL = findResource(classResource);

		if (classURL == null) {
			throw new ClassNotFoundException(name);
		}
		// Define Package
		int i = name.lastIndexOf('.');
		if (i != -1) {
			String pkgname = name.substring(0, i);
			Package pkg = getDefinedPackage(pkgname);
			if (pkg == null) {
				// The package is defined only once per name, because defining an existing package
				// throws IllegalArgumentException.
				definePackage(pkgname, null, null, null, null, null, null, null);
			}
		}
		InputStream in = null;
		try {
			// Read from the current file
			in = Encrypter.getCipherInputStream(classURL.openStream());

			ByteArrayOutputStream buf1 = new ByteArrayOutputStream();
			byte[] buf2 = new byte[8192];
			int read;
			while ((read = in.read(buf2)) > 0) {
				buf1.write(buf2, 0, read);
			}
			byte[] classBytes = buf1.toByteArray();
			return defineClass(name, classBytes, 0, classBytes.length);

		} catch (Exception ioe) {
			// Read and decryption errors are reported as ClassNotFoundException. Errors thrown by
			// defineClass are not caught here.
			throw new ClassNotFoundException(name);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
					ClcLogger.getLogger(ClcLogger.Core, CLCCommercialClassLoader.class)
							.info("Ignoring IO exception: " + ignore.getMessage());
				}
			}
		}
	}
}
