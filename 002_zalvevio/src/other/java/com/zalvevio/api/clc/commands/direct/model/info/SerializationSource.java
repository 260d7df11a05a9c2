/*
 * Carries a mutable list of SerializedBeanXML entries as a bean whose identity for equals and
 * hashCode is the list alone. The default constructor delegates to the list constructor with a new
 * empty ArrayList, so it never starts out null. A list given through the constructor or setter is
 * kept by reference, not copied, and the getter returns it directly.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.util.ArrayList;
import java.util.List;

public class SerializationSource {

    public SerializationSource() {
        this(new ArrayList<SerializedBeanXML>());
    }
    
    public SerializationSource(List<SerializedBeanXML> serializationSourceXml) {
        this.serializationSourceXml = serializationSourceXml;
    }

    private List<SerializedBeanXML> serializationSourceXml;

    public List<SerializedBeanXML> getSerializationSourceXml() {
        return serializationSourceXml;
    }

    public void setSerializationSourceXml(List<SerializedBeanXML> serializationSourceXml) {
        this.serializationSourceXml = serializationSourceXml;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For a null list this gives 31; for an empty list it gives 31 + 1 = 32.
        result = prime
                * result
                + ((serializationSourceXml == null) ? 0
                        : serializationSourceXml.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so only exact SerializationSource instances can be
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
        return "SerializationSource [SerializationSourceXml="
                + serializationSourceXml + "]";
    }
    
    
    
    
}
