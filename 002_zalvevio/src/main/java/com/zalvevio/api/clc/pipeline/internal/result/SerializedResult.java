/*
 * Holds a Reference as bytes from Java object serialization, so the result can be passed around as
 * a byte array. The first constructor writes a reference; the second takes the bytes back, such as
 * those from getRawData. Each read builds a fresh Reference from the bytes, so getResult and
 * freeReferencedData never share one instance.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;
import com.zalvevio.client.thin.model.exceptions.PipelineClosedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class SerializedResult<T> implements Serializable {

	private static final long serialVersionUID = -6586946115198664575L;
	private byte[] data;

	@SuppressWarnings("rawtypes")
	public SerializedResult(Reference ref, Map<Class<?>, PriorityRegistry<?>> rfactories) throws IOException {

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		// Every object the reference holds is written too, so each must be serializable or
		// writeObject throws.
		ObjectOutputStream oos = new ObjectOutputStream(byteOutStream);
		oos.writeObject(ref);
		oos.close();

		data = byteOutStream.toByteArray();

	}

	public SerializedResult(byte[] data) {
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public T getResult(SerializationStrategy serializer) throws IOException, ClassNotFoundException, PipelineClosedException, ServiceException {


		// A PayloadReference goes through two layers: these bytes give back the reference, and the
		// serializer then turns the reference's own bytes into the value.
		return (T)deserializeReference().getValue(serializer);
	}

	private Reference deserializeReference() throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteInStream = new ByteArrayInputStream(this.data);
		ObjectInputStream ois = new ObjectInputStream(byteInStream);

		try {
			return (Reference)ois.readObject();
		} finally {
			ois.close();
		}
	}

	public void freeReferencedData() throws ClassNotFoundException, IOException {
		// free acts on the freshly read copy; the bytes in data stay as they were.
		deserializeReference().free();
	}

	public byte[] getRawData() {
		// Returns the internal array, not a copy.
		return data;
	}
}
