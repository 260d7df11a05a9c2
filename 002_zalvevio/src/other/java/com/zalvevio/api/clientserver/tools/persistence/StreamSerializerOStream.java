package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.api.base.io.ObjectInputStream_Clc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Implements serializing from and to streams.
 * <p>
 * This implementation relies on the serialized objects implementing the
 * Serializable interface, so the default serialization/deserialization
 * mechanism in Java can be used.
 * </p>
 * 
 */
public class StreamSerializerOStream<T> implements StreamSerializer<T> {

	@Override
	public T deSerialize(final InputStream stream) throws IOException, ClassNotFoundException {
		final T object;
		ObjectInputStream oos = null;
		
		try {
			oos = new ObjectInputStream_Clc(stream);
			object = (T)oos.readObject();
		} finally
		{
		    if(oos != null)   {
				try {
					oos.close();
				} catch (IOException e) {
					throw e;
				}
		    }
		}
		return object;
	}


	@Override
	public void serialize(T o, OutputStream stream) throws IOException {
		ObjectOutputStream oos = null;
		
		try {
			oos = new ObjectOutputStream(stream);
			oos.writeObject(o);
		} finally
		{
		    if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
	}
}
