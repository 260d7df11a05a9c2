/*
 * Deep-copies an object by writing it to an in-memory byte buffer and reading it back.
 * Serializable objects go through StreamSerializerOStream first. If that throws IOException or
 * ClassNotFoundException, or the object is not Serializable, the copy is made with the JavaBeans
 * XMLEncoder/XMLDecoder pair instead. An optional class loader is installed as the thread's
 * context class loader for the whole copy, and the previous loader is put back afterwards.
 */
package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Helper clas to clone beans. Supports Serializable and JSR-57.
 *
 */
public class BeanCloner {

    /**
     * Clones a JavaBean using trying serialization first, JSR-57 if that does
     * not work
     * 
     * @param beanSource
     *            Original to clone from
     * @return the deep clone of beanSource
     */
    public static <T> T beanClone(T beanSource) {
        return beanClone(beanSource, null);
    }

    /**
     * A null loader leaves the thread's context class loader untouched. A null beanSource fails
     * the instanceof test, so it takes the XML path.
     */
    public static <T> T beanClone(T beanSource, ClassLoader overridingClassLoader) {
        if (beanSource instanceof Serializable) {
            try {
                return beanCloneOStream(beanSource, overridingClassLoader);
            } catch (ClassNotFoundException | IOException e) {
                // Any stream failure falls back to XML encoding, which records the bean through
                // its readable and writable properties rather than its fields.
                return beanCloneJSR57(beanSource, overridingClassLoader);
            }
        } else {
            return beanCloneJSR57(beanSource, overridingClassLoader);
        }
    }

    private static <T> T beanCloneOStream(T beanSource, ClassLoader overridingClassLoader) throws IOException, ClassNotFoundException {
        ClassLoader prevClassloader = Thread.currentThread().getContextClassLoader();
        try {
            if (overridingClassLoader != null) {
                Thread.currentThread().setContextClassLoader(overridingClassLoader);
            }
            ByteArrayOutputStream baos = null;
            ByteArrayInputStream bais = null;
            baos = new ByteArrayOutputStream();
            StreamSerializerOStream<T> ssos = new StreamSerializerOStream<>();
            ssos.serialize(beanSource, baos);
            bais = new ByteArrayInputStream(baos.toByteArray());
            T result = ssos.deSerialize(bais);
            return result;
        } finally {
            // The previous loader is put back only when it was replaced, so a failing copy cannot
            // leave the override installed on the thread.
            if (overridingClassLoader != null) {
                Thread.currentThread().setContextClassLoader(prevClassloader);
            }
        }
    }

    private static <T> T beanCloneJSR57(T beanSource, ClassLoader overridingClassLoader) {
        ByteArrayOutputStream baos;
        ByteArrayInputStream in;

        XMLEncoder encoder = null;
        XMLDecoder decoder = null;
        ClassLoader prevClassloader = Thread.currentThread().getContextClassLoader();
        try {
            if (overridingClassLoader != null) {
                Thread.currentThread().setContextClassLoader(overridingClassLoader);
            }
            baos = new ByteArrayOutputStream();
            encoder = new XMLEncoder(baos);

            encoder.writeObject(beanSource);
            // The encoder must be closed before the buffer is read, because XMLEncoder writes out
            // its pending statements and the closing document tag on close.
            encoder.close();
            in = new ByteArrayInputStream(baos.toByteArray());
            if (overridingClassLoader == null) {
                decoder = new XMLDecoder(in);
            } else {
                // The four-argument constructor resolves the classes named in the document through
                // the overriding loader; the null owner and listener keep the decoder's defaults.
                decoder = new XMLDecoder(in, null, null, overridingClassLoader);
            }
            @SuppressWarnings("unchecked")
            T result = (T) decoder.readObject();
            return result;
        } finally {
            if (overridingClassLoader != null) {
                Thread.currentThread().setContextClassLoader(prevClassloader);
            }
            // The decoder is null when encoding failed before it was created, so it is closed only
            // if it exists.
            if (decoder != null) {
                decoder.close();
            }
        }

    }

}
