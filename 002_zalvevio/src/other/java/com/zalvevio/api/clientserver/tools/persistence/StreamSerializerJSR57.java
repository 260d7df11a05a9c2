/*
 * Reads and writes objects with the java.beans XMLDecoder and XMLEncoder, closing the decoder or
 * encoder after each call, which also closes the given stream. Before writing, default persistence
 * delegates are registered for Object and ServerCommandReference.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements serializing to and from streams using java.beans XML encoding (JSR57)
 */
public class StreamSerializerJSR57<T> implements StreamSerializer<T> {


	public StreamSerializerJSR57() {
		super();
	}

	@Override
	public T deSerialize(final InputStream stream) {
		T value = null; 
		XMLDecoder decoder = null;
		// Extract fields of String representation, create matching object
		try {
			decoder = new XMLDecoder(stream);  
			// Unchecked cast: a stored object of another type fails only where the caller uses it
			// as T.
			value = (T)decoder.readObject();
		} catch (NullPointerException e){
			// A NullPointerException while reading yields null instead of an error.
			value = null;
		} finally {
			if (decoder != null) {
				try {
					decoder.close();
				} catch (NullPointerException e) {
					// No fit in persistence
				}
			}
		}
		return value;
	}

	@Override
	public void serialize(final T value, final OutputStream stream) {

		// Prepare data
		XMLEncoder e = null;
		try {
			e = new XMLEncoder(stream);
			e.setPersistenceDelegate(Object.class, new DefaultPersistenceDelegate());			
			e.setPersistenceDelegate(ServerCommandReference.class, new DefaultPersistenceDelegate());			
			e.writeObject(value);
		} catch (NullPointerException exc) {
			throw exc;
		} finally {
			if (e != null) {
				e.close();
			}
		}
	}

}
