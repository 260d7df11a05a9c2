/*
 * Deserializes Java objects, resolving each class and each proxy interface through the loader
 * given to the constructor and falling back to the standard ObjectInputStream resolution when that
 * fails.
 */
package com.zalvevio.data.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * An ObjectInputStream that loads the classes it reads through a given class loader, so classes
 * of plugins are found.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

    private final ClassLoader classLoader;

    public ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
        super(in);
        this.classLoader = classLoader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // Loaded without initializing; if the given loader does not know the name, the default
            // lookup is tried.
            return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            // Each interface must be found through the given loader, since a
            // ClassNotFoundException here is not caught; the fallback below covers only the proxy
            // class being refused for that loader.
            classes[i] = Class.forName(interfaces[i], false, classLoader);
        }
        try {
            @SuppressWarnings("deprecation")
            Class<?> proxy = Proxy.getProxyClass(classLoader, classes);
            return proxy;
        } catch (IllegalArgumentException e) {
            return super.resolveProxyClass(interfaces);
        }
    }
}
