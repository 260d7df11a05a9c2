/*
 * Copies a bean by encoding it to an in-memory buffer and decoding the bytes back into a new
 * object. Serializable beans go through StreamSerializerOStream first and fall back to XMLEncoder
 * and XMLDecoder when that fails with an I/O or class-not-found error; other beans take the XML
 * route directly. An optional class loader serves as the thread's context loader for the duration
 * of the copy and is restored afterwards.
 */
package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class BeanCloner {

    public static <T> T beanClone( final T bean ) {
        return beanClone( bean, null );
    }

    public static <T> T beanClone( final T bean, final ClassLoader classLoader ) {
        if( bean instanceof Serializable ) {
            try {
                return beanCloneOStream( bean, classLoader );
            } catch( ClassNotFoundException | IOException e ) {
                // A Serializable bean whose graph fails stream serialization can still be copied
                // if XMLEncoder can encode it.
                return beanCloneJSR57( bean, classLoader );
            }
        } else {
            return beanCloneJSR57( bean, classLoader );
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T beanCloneOStream( final T bean,
            final ClassLoader classLoader )
            throws IOException,
            ClassNotFoundException {
        // Keep track of the orignal classloader
        final ClassLoader orginalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The context loader is swapped only when a loader was given, and finally restores it
            // only in that same case, so a null argument never touches it.
            if( classLoader != null ) {
                Thread.currentThread().setContextClassLoader( classLoader );
            }
            ByteArrayOutputStream outputStream;
            final StreamSerializerOStream< T > streamSerializerOstream;
            ByteArrayInputStream inputStream;
            outputStream = null;
            inputStream = null;
            outputStream = new ByteArrayOutputStream();
            streamSerializerOstream = new StreamSerializerOStream< T >();
            streamSerializerOstream.serialize( bean, outputStream );
            inputStream = new ByteArrayInputStream( outputStream.toByteArray() );
            return streamSerializerOstream.deSerialize( inputStream );
        } finally {
            if( classLoader != null ) {
                Thread.currentThread().setContextClassLoader( orginalClassLoader );
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T beanCloneJSR57( final T bean, final ClassLoader classLoader ) {
        // Keep track of the orignal classloader
        final ClassLoader orginalClassLoader = Thread.currentThread().getContextClassLoader();
        XMLDecoder decoder = null;
        try {
            if( classLoader != null ) {
                Thread.currentThread().setContextClassLoader( classLoader );
            }
            final ByteArrayOutputStream byteOutputStream;
            final XMLEncoder beanEncoder;
            final ByteArrayInputStream byteInputStream;
            byteOutputStream = new ByteArrayOutputStream();
            beanEncoder = new XMLEncoder( byteOutputStream );
            beanEncoder.writeObject( bean );
            // Closing the encoder writes the end of the XML document; reading the buffer before
            // this would hand the decoder an unfinished document.
            beanEncoder.close();
            byteInputStream = new ByteArrayInputStream( byteOutputStream.toByteArray() );
            if( classLoader == null ) {
                decoder = new XMLDecoder( byteInputStream );
            } else {
                // With a loader given, the decoder also resolves classes through it directly, not
                // only through the context loader.
                decoder = new XMLDecoder( byteInputStream, null, null, classLoader );
            }
            return (T) decoder.readObject();
        } finally {
            if( classLoader != null ) {
                Thread.currentThread().setContextClassLoader( orginalClassLoader );
            }
            // decoder is still null when encoding throws before it is created.
            if( decoder != null ) {
                decoder.close();
            }
        }
    }

    private static IOException passThroughIOException( IOException ex ) {
        return ex;
    }
}
