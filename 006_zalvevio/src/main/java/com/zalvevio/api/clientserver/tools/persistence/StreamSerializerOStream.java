/*
 * Reads and writes objects with Java serialization, decoding through ObjectInputStream_Clc and
 * encoding with a plain ObjectOutputStream. Each call wraps the stream it is given and closes the
 * wrapper afterwards.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.api.base.io.ObjectInputStream_Clc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class StreamSerializerOStream<T> implements StreamSerializer<T> {

    @Override
    @SuppressWarnings("unchecked")
    public T deSerialize(InputStream input) throws IOException, ClassNotFoundException {
        ObjectInputStream decoder = null;
        try {
			decoder = new ObjectInputStream_Clc(input);
            // The cast is unchecked, so a stored object of another type fails only where the
            // caller uses it as T.
            return (T) decoder.readObject();
        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }
    }

    @Override
    public void serialize(T obj, OutputStream out) throws IOException {
        ObjectOutputStream encoder = null;
        try {
            // The constructor writes the stream header at once, and closing the ObjectOutputStream
            // in finally also closes out.
            encoder = new ObjectOutputStream(out);
			encoder.writeObject(obj);
        } finally {
            if (encoder != null) {
                encoder.close();
            }
        }
    }
}
