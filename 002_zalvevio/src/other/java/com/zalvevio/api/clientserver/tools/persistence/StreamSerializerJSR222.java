/*
 * Reads and writes objects of one root type as XML through JAXB, building the context lazily from
 * the classes given at construction. Writing wraps the value in an element named after the root
 * type's lower-cased simple name. Reading unmarshals the stream content as the root type. A
 * failure in either direction surfaces as an IOException that keeps the original cause.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Implements JSR222 serialization over streams.
 * <p>
 * JSR222 serialization requires a marshaling of
 * root classes to be input to serialization layer.
 * </p>
 * 
 */
public class StreamSerializerJSR222<T> implements StreamSerializer<T> {
	private JAXBContext jc;
	private Class[] classesToBeBound;
	private Class<T> rootTypeClass;

	public StreamSerializerJSR222(Class<T> rootTypeClass,
			final Class... classesToBeBound) {
		super();
		this.classesToBeBound = classesToBeBound;
		this.rootTypeClass = rootTypeClass;
		// The context starts unset; getContext creates it on first use and reuses it afterwards.
		this.jc = null;
	}

	@Override
	public T deSerialize(final InputStream stream) throws IOException {
		T value = null;
		Unmarshaller u;
		try {
			u = getContext().createUnmarshaller();
			// Unmarshalling with a declared type accepts any root element name and returns its
			// content as rootTypeClass.
			value = u.unmarshal(new StreamSource(stream), rootTypeClass)
					.getValue();
		} catch (Exception e) {
			throw new IOException(
					"Unable to deserialize JSR222 object from stream", e);
		}
		return value;
	}

	@Override
	public void serialize(final T value, final OutputStream stream)
			throws IOException {
		try {
			Marshaller m = getContext().createMarshaller();
			// Example: a root class named OrderItem gives the element name orderitem.
			m.marshal(
					new JAXBElement(
							new QName(rootTypeClass.getSimpleName()
									.toLowerCase()), rootTypeClass, value),
					stream);
		} catch (final Exception e) {
			throw new IOException("Unable to serialize object to JSR222 stream",
					e);
		}
	}

	private JAXBContext getContext() throws JAXBException {

		try {
			if (jc == null) {
				jc = JAXBContext.newInstance(classesToBeBound);
			}
		} catch (JAXBException e) {
			throw e;
		}
		return jc;
	}

}
