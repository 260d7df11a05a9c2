/*
 * A SerializationStrategy built on Java object streams that reads classes through the plugin class
 * loader from ApplicationContext.
 */
package com.zalvevio.api.clc.pipeline.serialization.implementation;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;
import com.zalvevio.data.streams.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class JavaSerializationStrategy implements SerializationStrategy {

	@Override
	public void serialize(Object data, OutputStream os) {
		// Closing the object stream also closes the caller's stream.
		try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
			oos.writeObject(data);
		} catch(IOException ioe) {
			// The interface lets serialize throw no checked exceptions, so write errors are
			// rethrown unchecked.
			throw new RuntimeException(ioe);
		}
}

	@Override
	public Serializable deserialize(InputStream inputStream) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ClassLoaderObjectInputStream(inputStream, ApplicationContext.PLUGIN_CLASS_LOADER)) {
			return (Serializable) ois.readObject();
		}
		
	}

}
