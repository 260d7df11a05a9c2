/*
 * Resolves classes by asking the parent PluginClassLoader first. It then looks for a ".clcclass"
 * resource on its own URL path, reads it through the Encrypter cipher stream and defines the class
 * from the resulting bytes. Files added through addFileUrl extend the parent's path, while addFile
 * extends only this loader's own path, so the method used decides which loader finds a file's
 * classes. A class's package is defined on first use, before its bytes are defined.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.baseimplementation.license.Encrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads encrypted .clcclass files, asking the parent loader first.
 */
public final class DelegatingClassLoader extends PluginClassLoader {
    /**
     * Same object as the constructor's parent, kept with its PluginClassLoader type so addFileUrl
     * can call the parent's own methods.
     */
    private PluginClassLoader pl;

    public DelegatingClassLoader(PluginClassLoader parent) {
        super(parent);
        this.pl = parent;
    }

    @Override
    public final void addFileUrl(File file) throws Exception {
        // Forwards to the parent, so classes in this file are reached through normal delegation
        // rather than by this loader's findClass.
        pl.addFileUrl(file);
    }

    @Override
    public final void addFile(File file) throws Exception {
        // Registers the file on this loader's own URL path, which is the only place findClass
        // looks for .clcclass resources.
        addURL(file.toURL());
    }

    @Override
    public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        Class<?> c = null;

        //is it loaded
        c = findLoadedClass(name);

        //try delegation
        try {
            // Class-not-found and class-format errors from the parent are swallowed so the lookup
            // can fall through to findClass.
            c = getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
        } catch (ClassFormatError e) {
        }

        if (c == null) {
            //try findclass
            try {
                // If findClass also fails, the parent is asked once more and its
                // ClassNotFoundException reaches the caller.
                c = findClass(name);
            } catch (ClassNotFoundException e) {
                //escape current class trying to look for class from the parents leaf.
                return getParent().loadClass(name);
            }
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;
    }


    @Override
    protected final Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz;

        // Don't use the normal .class suffix but .clcclass
        final String classFileName = name.replace('.', '/') + ".clcclass";

        // findResource searches only this loader's URLs; for the name "a.b.C" the resource path is
        // "a/b/C.clcclass".
        final URL classUrl = findResource(classFileName);
        if (classUrl == null) {
            throw new ClassNotFoundException(name);
        }

        // Classes in the default package have no dot and skip package definition.
        final int lastDot = name.lastIndexOf('.');
        if (lastDot != -1) {
            final String pkgName = name.substring(0, lastDot);
            Package pkg = getDefinedPackage(pkgName);
            if (pkg == null) {
                // Defines the package with no manifest attributes or seal URL, only when no
                // package of that name is defined yet.
                definePackage(pkgName, null, null, null, null, null, null, null);
            }
        }

        clazz = loadClassBytes(name, classUrl);

        return clazz;
    }

    private Class<?> loadClassBytes(String name, URL url) throws ClassNotFoundException {
        Class<?> clazz;

        InputStream is = null;
        try {
            is = Encrypter.getCipherInputStream(url.openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int readBytes;
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns a count of zero or less.
            while ((readBytes = is.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }

            byte[] b = out.toByteArray();
            clazz = defineClass(name, b, 0, b.length);
        } catch (Exception e) {
            // Any failure while opening, decrypting or defining is reported as
            // ClassNotFoundException carrying only the class name, so the original cause is not
            // attached.
            throw new ClassNotFoundException(name);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // A failure on close is only logged, so a class that was already defined is still
                // returned.
                ClcLogger.getLogger(ClcLogger.Core, DelegatingClassLoader.class).info("Ignoring IO exception: " + e.getMessage());
            }
        }
        return clazz;
    }
}
