/*
 * Writes objects with standard Java serialization and reads them back through
 * ObjectInputStream_Clc, one object per stream.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.api.base.io.ObjectInputStream_Clc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Serialize and Deserialize object into streams using JDK objectinput/output. They need to implement Serializable
 *
 */
public class StreamSerializerOStream<T> implements StreamSerializer<T> {

	@Override
	public T deSerialize(InputStream inputStream) throws IOException, ClassNotFoundException {
		ObjectInputStream objectStream = null;
		try {
			objectStream = new ObjectInputStream_Clc(inputStream);
			// The cast to T is unchecked, so a stream holding another type fails only later, where
			// the caller uses the result as T.
			final T serializedObject = (T) objectStream.readObject();
			return serializedObject;
		} finally {
			if (objectStream != null) {
				objectStream.close();
			}
		}
	}

	@Override
	public void serialize(T anObject, OutputStream outputStream) throws IOException {
		ObjectOutputStream objectStream = null;
		try {
			objectStream = new ObjectOutputStream(outputStream);
			objectStream.writeObject(anObject);
		} finally {
			if (objectStream != null) {
				// Closing the object stream flushes the serialized object and also closes the
				// caller's outputStream.
				objectStream.close();
			}
		}

	}


}
