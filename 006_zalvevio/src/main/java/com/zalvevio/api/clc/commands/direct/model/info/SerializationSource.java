/*
 * Wraps the XML-serialized beans that go into the XML-to-JSON conversion, as a mutable holder
 * whose equality, hash code and text form come only from that list.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.util.ArrayList;
import java.util.List;

public class SerializationSource {
    private List<SerializedBeanXML> serializationSourceXml;

    /**
     * Chains to the list constructor with a new empty list, so the default instance is ready for
     * beans to be added via the getter.
     */
    public SerializationSource() {
        this(new ArrayList<SerializedBeanXML>());
    }

    /**
     * Stores the argument by reference, so the caller and this object share one list; null is
     * allowed.
     */
    public SerializationSource(List<SerializedBeanXML> serializationSourceXML) {
        super();
        this.serializationSourceXml = serializationSourceXML;
    }

    public List<SerializedBeanXML> getSerializationSourceXml() {
        return serializationSourceXml;
    }

    public void setSerializationSourceXml(List<SerializedBeanXML> serializationSourceXml) {
        this.serializationSourceXml = serializationSourceXml;
    }

    /**
     * For example, a null list yields 31 and an empty list yields 32, since an empty List hash is
     * 1.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serializationSourceXml == null) ? 0 : serializationSourceXml.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass equality means a subclass never equals this class; two null lists compare
        // equal.
        if (getClass() != obj.getClass())
            return false;
        SerializationSource other = (SerializationSource) obj;
        if (serializationSourceXml == null) {
            if (other.serializationSourceXml != null)
                return false;
        } else if (!serializationSourceXml.equals(other.serializationSourceXml))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SerializationSource [SerializationSourceXml=" + serializationSourceXml + "]";
    }

}
