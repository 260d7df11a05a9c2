package com.zalvevio.baseimplementation;

import com.zalvevio.baseimplementation.license.Encrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * This class loads encrypted class files (".clcclass"), decrypting them through the Encrypter.
 */
public final class EncryptedClassLoader extends PluginClassLoader {

	// Loader that plain files are added to; it is also the parent of this loader.
	private PluginClassLoader delegate;


	/**
	 * The delegate is both the parent and the loader that plain files go to, so plain classes are
	 * found by the parent lookup in loadClass.
	 */
	public EncryptedClassLoader(PluginClassLoader delegate) {
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public final void addFile(File f) throws Exception {
		delegate.addFile(f);
	}

	public final void addClassFile(File classFile) throws Exception {
		// Files added here are searched only by findClass, and only for ".clcclass" entries.
		addURL(classFile.toURL());
	}

	// The parent is asked first; only classes it cannot provide are read from the encrypted files.
	@Override
	public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> ret = findLoadedClass(name);
		try {
			// A class the parent can load replaces one already defined here. A format error from
			// the parent is treated like a missing class.
			ret = getParent().loadClass(name);
		} catch (ClassNotFoundException ex) {
		} catch (ClassFormatError err) {
		}

		if(ret == null){
			try{
				ret = findClass(name);
			}catch(ClassNotFoundException e){
				// If this loader also lacks the class, the parent is asked again so that its
				// ClassNotFoundException reaches the caller.
				return getParent().loadClass(name);
			}
		}
		if (resolve) {
			resolveClass(ret);
		}
		return ret;
	}


	@Override
	protected final Class<?> findClass(String name) throws ClassNotFoundException {
		// Is there such a class file available?
		final URL u = findResource(name.replace('.', '/') + ".clcclass");
		try {
			if (u == null) {
				throw new ClassNotFoundException(name);
			}

			// Make sure there is a package
			final int packageIndex = name.lastIndexOf('.');
			// A class in the default package has no dot and needs no package.
			if (packageIndex != -1) {
				final String packageName = name.substring(0, packageIndex);
				Package pkg = getPackage(packageName);
				if (pkg == null) {
					// No package defined, define it with all items left null.
					definePackage(packageName, null,
							null, null,
							null, null,
							null, null);
				}
			}
		} catch (Exception e) {
			throw e;
		}

		// Read in the bytes of the class file
		InputStream is = null;
		try {
			is = Encrypter.getCipherInputStream(u.openStream());
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final byte[] b = new byte[8192];
			while (true) {
				final int n = is.read(b);
				try {
					if (n > 0) {
						bout.write(b, 0, n);
					} else {
						break;
					}
				} catch (Exception e) {
					throw e;
				}
			}
			final byte[] theClass = bout.toByteArray();
			return defineClass(name, theClass, 0, theClass.length);

		} catch (Exception e) {
			// Any failure while reading or defining is reported as a missing class
			throw new ClassNotFoundException(name); 
		} finally {
			// Close failures are ignored, so they do not replace the class or exception already
			// produced.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

}
