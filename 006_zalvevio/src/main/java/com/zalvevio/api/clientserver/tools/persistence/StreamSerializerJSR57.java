/*
 * Reads and writes objects with the java.beans XMLEncoder and XMLDecoder, optionally resolving
 * classes during decoding through a class loader given by the caller. Each call builds its own
 * encoder or decoder and closes it, which also closes the stream passed in.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public class StreamSerializerJSR57<T> implements StreamSerializer<T> {

    private Optional<ClassLoader> xmlDecoderClassloader;
    
    
    public StreamSerializerJSR57() {
        // Empty means the decoder is built without a class loader argument.
        xmlDecoderClassloader = Optional.empty();
    }
    
    public StreamSerializerJSR57(ClassLoader xmlDecoderClassloader) {
        // A null loader is accepted and behaves like the no-argument constructor.
        this.xmlDecoderClassloader = Optional.ofNullable(xmlDecoderClassloader);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T deSerialize(InputStream input) {
        XMLDecoder decoder = null;
        try {
            if (this.xmlDecoderClassloader.isPresent()) {
				// The two nulls are the owner object and the exception listener; with a null
				// listener the decoder uses its default listener.
				decoder = new XMLDecoder(input, null, null, this.xmlDecoderClassloader.get());
			} else {
				decoder = new XMLDecoder(input);
			}
            // readObject throws ArrayIndexOutOfBoundsException when the stream holds no objects.
            return (T) decoder.readObject();
        } catch (NullPointerException e) {
            // A NullPointerException while decoding yields null instead of an exception.
            return null;
        } finally {
            if (decoder != null) {
                try {
                    decoder.close();
                } catch (NullPointerException e) {
                    // Ignored
                }
            }
        }
    }

    @Override
    public void serialize(T obj, OutputStream out) {
        XMLEncoder encoder = null;
        try {
            encoder = new XMLEncoder(out);
            // DefaultPersistenceDelegate with no property names encodes through the no-argument
            // constructor plus property setters. It is set for Object and explicitly for
            // ServerCommandReference.
            encoder.setPersistenceDelegate(Object.class, new DefaultPersistenceDelegate());
            encoder.setPersistenceDelegate(ServerCommandReference.class, new DefaultPersistenceDelegate());
            encoder.writeObject(obj);
        } finally {
            if (encoder != null) {
                encoder.close();
            }
        }
    }
}
