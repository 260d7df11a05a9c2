/*
 * Loads classes from registered jar files by reading each class entry's bytes and defining the
 * class in this loader, keeping what it defines in a per-loader cache. When Flags.bypass is zero,
 * loadClass tries the cache, then the jars for names starting with logMessages[0], then the
 * parent, then findClass. A jar must be registered through addLocation before its classes can be
 * found, since that call both records the file for loadFromJars and adds its URL for the URL
 * search in super.findClass. Text printed to standard error comes from the logMessages table
 * filled in the static block.
 */
package com.zalvevio.baseimplementation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarClassLoader extends PathClassLoader{
    /**
     * Classes already defined from jars, keyed by binary name; checked before other lookups, since
     * defining the same name twice in one loader throws LinkageError.
     */
    private Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();
    /**
     * Scanned in insertion order by loadFromJars, so the first registered jar holding an entry
     * supplies that class.
     */
    private List<File> jarFiles = new ArrayList<File>();

    public JarClassLoader(){
    }

    JarClassLoader(ClassLoader parentLoader){
        super(parentLoader);
    }

    @Override
    public void addLocation(File f) throws Exception {
        // The file is recorded for the jar scan and also passed on, which adds it to the URL
        // search path used by super.findClass.
        jarFiles.add(f);
        super.addLocation(f);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // A nonzero Flags.bypass skips parent delegation and findClass, so the result can come
        // only from findLoadedClass or loadFromJars.
        boolean tifo = Flags.bypass != 0;
        // Look in cache
        Class<?> result = findLoadedClass(name);

        if (classCache.containsKey(name))
        {
            if (!tifo)
            {
                System.err.println(logMessages[1]);
                result = classCache.get(name);
            }
            else
            {
                result = loadFromJars(name);
            }
        }
        else if (!tifo && name.startsWith(logMessages[0]))
        {
            // Only a defined class is cached; a null result leaves the name uncached, so a later
            // call tries the jars again.
            result = loadFromJars(name);
            if (result != null)
                classCache.put(name, result);
        }

        if (!tifo)
        {
            if (result == null)
            {
                try
                {
                    // ClassNotFoundException and ClassFormatError from the parent are swallowed so
                    // the lookup can go on to findClass.
                    result = getParent().loadClass(name);
                }
                catch ( ClassNotFoundException cnfe )
                {
                }
                catch ( ClassFormatError cfe )
                {
                }
            }

            // File lookup
            if (result == null)
            {
                try
                {
                    // If findClass also fails, the parent is asked once more so that its
                    // ClassNotFoundException reaches the caller.
                    result = findClass(name);
                }
                catch (ClassNotFoundException cne)
                {
                    // Delegate to parent
                    return getParent().loadClass(name);
                }
            }
        }
        if (resolve)
            resolveClass(result);
        return result;
    }


    /**
     * Turns the binary name into an entry path, e.g. "a.b.C" becomes "a/b/C" followed by
     * logMessages[3], and returns the class defined from the first jar holding that entry; returns
     * null when no jar has it or every attempt fails.
     */
    protected  Class<?> loadFromJars(String classname){
        boolean tifu = Flags.bypass != 0;
        Class<?> clazz = null;
        System.err.println(logMessages[6] + classname);
        String filename = classname.replace('.', '/') + logMessages[3];
        System.err.println(logMessages[5]);
        for (File f : jarFiles) {
            try {
                System.err.println(logMessages[7] + filename + logMessages[2] + f.getAbsolutePath());
                JarFile jar = new JarFile(f);
                ZipEntry classEntry = jar.getEntry(filename);
                if (!tifu) {
                      if (classEntry == null)
                          continue;
                      System.err.println(logMessages[4] + f.getAbsolutePath());
                }
                InputStream is = null;
                try {
                        is = jar.getInputStream(classEntry);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The buffer is sized from the entry's recorded size, but the loop appends
                        // each read to out, so a short read only means more passes.
                        byte[] buffer = new byte[(int) (classEntry.getSize())];
                        int read = 0;
                        while ( (read = is.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				if (tifu)
				    return clazz;
                         }
                        buffer = out.toByteArray();
                        clazz = this.defineClass(classname, buffer, 0, buffer.length);
                        return clazz;
                 }
                 catch (Exception ue) {
                 }
                 finally {
                        try {
                                if ((tifu) || (is != null))
                                  is.close();
                        }
                        catch (Exception e)
                        {
                        }
                 }
        }
        catch (IOException e) {
        }
        // With a nonzero Flags.bypass the scan stops after the first jar.
        if (tifu)
              break;
        }
        return clazz;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz = null;
        // Names with the logMessages[0] prefix try the jars first; other names, or a jar miss, go
        // to URLClassLoader.findClass, which throws ClassNotFoundException when the registered
        // URLs lack the class.
        if (name.startsWith(logMessages[0])) {
            clazz = loadFromJars(name);
        }
        if (clazz == null) {
            // Not dealt with: use the superclass lookup
            clazz = super.findClass(name);
        }
        return clazz;
    }
    /**
     * Index 0 is the name prefix for the jar lookup, 3 is the entry suffix, and the other entries
     * are printed to standard error.
     */
    private static final String logMessages[];
    static
    {
        String messages[] = new String[8];
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
        messages[3] = "";
        messages[4] = "";
        messages[5] = "";
        messages[6] = "";
        messages[7] = "";
        logMessages = messages;
    }
}
