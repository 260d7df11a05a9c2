package com.zalvevio.api.clientserver.tools.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializes objects of type T from and to streams.
 */
public interface StreamSerializer<T> {

	/**
	 * Deserializes a stream to an object as instantiating.
	 * @param stream to get object from
	 * @return the deserialized object
	 * @throws IOException 
	 */
	public T deSerialize(InputStream stream) throws IOException, ClassNotFoundException;

	/**
	 * Serializes object to a stream.
	 * @param documentTypeApiObject
	 * @param stream 
	 * @throws IOException 
	 */
	public void serialize(T documentTypeApiObject, OutputStream stream) throws IOException;

}
