/*
 * Writes and reads object graphs as XML through java.beans XMLEncoder and XMLDecoder, and closes
 * the encoder or decoder after each call. Decoding can resolve class names with a supplied class
 * loader.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

/**
 * Serialize and Deserialize object into streams using JSR 57 API
 *
 */
public class StreamSerializerJSR57<T> implements StreamSerializer<T> {

	/**
	 * When empty, XMLDecoder resolves classes its default way; a null loader passed to the
	 * constructor also leaves this empty.
	 */
	private Optional<ClassLoader> xmlDecoderClassloader;

	public StreamSerializerJSR57() {
		xmlDecoderClassloader = Optional.empty();
	}

	public StreamSerializerJSR57(final ClassLoader aClassLoader) {
		xmlDecoderClassloader = Optional.ofNullable(aClassLoader);
	}

	@Override
	public T deSerialize(InputStream inputStream) {
		XMLDecoder theXMLDecoder = null;
		try {
			if (xmlDecoderClassloader.isPresent()) {
				theXMLDecoder = new XMLDecoder(inputStream, null, null, xmlDecoderClassloader.get());
			} else {
				theXMLDecoder = new XMLDecoder(inputStream);
			}
			// Only the first object in the stream is returned; a NullPointerException during
			// decoding yields null instead of an exception.
			return (T) theXMLDecoder.readObject();
		} catch (NullPointerException anException) {
			return null;
		} finally {
			if (theXMLDecoder != null) {
				try {
					theXMLDecoder.close();
				} catch (NullPointerException anException) {
				}
			}
		}
	}

	@Override
	public void serialize(T anObject, OutputStream outputStream) {
		XMLEncoder theXMLEncoder = null;
		try {
			theXMLEncoder = new XMLEncoder(outputStream);
			theXMLEncoder.setPersistenceDelegate(Object.class, new DefaultPersistenceDelegate());

			// Forces serialization of ServerCommandRefence objects for all fields.
			// Explicit definition needs to used.
			theXMLEncoder.setPersistenceDelegate(ServerCommandReference.class, new DefaultPersistenceDelegate());
			theXMLEncoder.writeObject(anObject);

		} finally {
			if (theXMLEncoder != null) {
				// Closing the encoder flushes the written XML and also closes outputStream, so the
				// stream is complete only once this has run.
				theXMLEncoder.close();
			}
		}
	}

}
