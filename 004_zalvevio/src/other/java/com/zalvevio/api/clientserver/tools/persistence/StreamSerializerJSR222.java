/*
 * Converts objects of the root type to and from XML through JAXB. One JAXBContext is built from
 * the bound classes on first use and reused for every later call. Both directions wrap any failure
 * in an IOException that keeps the cause.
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Serialize and Deserialize object into streams using JSR 222 API (JAXB).
 *
 */
public class StreamSerializerJSR222<T> implements StreamSerializer<T> {

	private JAXBContext jc;
	private Class<T> rootTypeClass;
	/**
	 * Classes passed to JAXBContext.newInstance when the context is first built.
	 */
	private Class[] classesToBeBound;

	public StreamSerializerJSR222(Class<T> rootTypeClass, Class... someClassesToBeBound) {
		classesToBeBound = someClassesToBeBound;
		this.rootTypeClass = rootTypeClass;
		this.jc = null;
	}

	@Override
	public T deSerialize(InputStream inputStream) throws IOException {
		try {
			Unmarshaller unmarshaller = getContext().createUnmarshaller();
			// DTDs and external entities are disabled to prevent XXE
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream);
			// Unmarshalling with an explicit declared type accepts any root element name and binds
			// its content to rootTypeClass.
			JAXBElement<T> unmarshaledObj = unmarshaller.unmarshal(reader, rootTypeClass);
			return unmarshaledObj.getValue();
		} catch (Exception e) {
			throw new IOException("Unable to deserialize JSR222 object from stream", e);
		}
	}

	@Override
	public void serialize(T anObject, OutputStream outputStream) throws IOException {
		try {
			final JAXBContext context = getContext();
			final Marshaller marshaller = context.createMarshaller();
			// Wraps the object in an element named after the lowercased simple class name, so a
			// class Order is written as <order>; the JAXBElement wrapper means the class needs no
			// @XmlRootElement.
			final JAXBElement<T> elem = new JAXBElement<T>(new QName(rootTypeClass.getSimpleName().toLowerCase()), rootTypeClass, anObject);
			marshaller.marshal(elem, outputStream);
		} catch (Exception e) {
			throw new IOException("Unable to serialize object to JSR222 stream", e);
		}
	}

	/**
	 * The context is created on the first serialize or deserialize call, and later calls reuse it.
	 */
	private JAXBContext getContext() throws JAXBException {
		if (jc == null) {
			jc = JAXBContext.newInstance(classesToBeBound);
		}
		return jc;
	}

}
