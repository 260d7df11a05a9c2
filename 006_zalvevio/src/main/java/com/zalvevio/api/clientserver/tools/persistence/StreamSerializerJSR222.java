/*
 * Reads and writes objects as XML through JAXB. It builds the JAXBContext from the constructor's
 * class list on first use and reuses it afterwards. Serializing wraps the object in an element
 * named after the root class's lower-cased simple name. Deserializing binds the document to the
 * root class by declared type, whatever its root element is called. Every failure surfaces as
 * IOException.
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
import javax.xml.transform.stream.StreamSource;

public class StreamSerializerJSR222<T> implements StreamSerializer<T> {

    private JAXBContext jc;
    private Class[] classesToBeBound;
    private Class<T> rootTypeClass;

    public StreamSerializerJSR222(Class<T> rootObjectTypeClass, Class... classesToBeBound) {
        this.classesToBeBound = classesToBeBound;
        this.rootTypeClass = rootObjectTypeClass;
        // Context creation is deferred to getContext, so a bad class list fails only on the first
        // serialize or deserialize call.
        this.jc = null;
    }

    @Override
    public T deSerialize(InputStream input) throws IOException {
        try {
            Unmarshaller unmarshaller = getContext().createUnmarshaller();
            StreamSource ss = new StreamSource(input);
            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = xif.createXMLStreamReader(ss);
            // Unmarshalling by declared type means the root element name need not match the one
            // serialize writes.
            JAXBElement<T> je = unmarshaller.unmarshal(reader, rootTypeClass);
            return je.getValue();
        } catch (Exception e) {
            throw new IOException("Unable to deserialize JSR222 object from stream",e);
        }
    }

    @Override
    public void serialize(T objectInput, OutputStream out) throws IOException {
        try {
            Marshaller marshaller = getContext().createMarshaller();
            // Example: root class OrderItem is written as an element named orderitem with no
            // namespace.
            JAXBElement<T> jbe = new JAXBElement<T>(new QName(rootTypeClass.getSimpleName().toLowerCase()), rootTypeClass, objectInput);
            marshaller.marshal(jbe, out);
        } catch (Exception e) {
            throw new IOException("Unable to serialize object to JSR222 stream",e);
        }
    }

    private JAXBContext getContext() throws JAXBException {
        // Built once and cached in jc; a JAXBException from here is wrapped as IOException by both
        // callers.
        if (jc == null) {
            jc = JAXBContext.newInstance(classesToBeBound);
        }
        return jc;
    }

}
