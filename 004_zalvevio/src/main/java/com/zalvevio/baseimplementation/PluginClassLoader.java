/*
 * URLClassLoader that starts with an empty path and grows as files are added; the no-argument form
 * uses the current thread's context loader as parent.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader() {
        super(new URL[]{}, Thread.currentThread().getContextClassLoader());
    }
    
    public PluginClassLoader(ClassLoader parent) {
        super(new URL[] {}, parent);
    }

    public void addFileUrl(File file) throws Exception {
            addURL(file.toURL());
    }

    public void addFile(File file) throws Exception {
        addFileUrl(file);
    }
}
