/*
 * Carries the XML-serialized beans returned by the JSON-to-XML conversion, as a mutable value
 * object whose equality and hashing rest only on its list field.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.util.ArrayList;
import java.util.List;

public class SerializationDestinationXml {
    private List<SerializedBeanXML> serializedBeanXML;

    /**
     * Delegates to the list constructor with a fresh empty list, so a default instance never
     * starts with a null list.
     */
    public SerializationDestinationXml() {
        this(new ArrayList<SerializedBeanXML>());
    }

    /**
     * The given list is stored by reference, not copied; passing null leaves the field null.
     */
    public SerializationDestinationXml(List<SerializedBeanXML> serializedBeanXML) {
        this.serializedBeanXML = serializedBeanXML;
    }

    public List<SerializedBeanXML> getSerializedBeanXML() {
        return serializedBeanXML;
    }

    public void setSerializedBeanXML(List<SerializedBeanXML> serializedBeanXML) {
        this.serializedBeanXML = serializedBeanXML;
    }

    /**
     * A null list hashes to 31 (31 * 1 + 0); a non-null one adds its List hash to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serializedBeanXML == null) ? 0 : serializedBeanXML.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so subclass instances are never equal; null fields match
        // only each other.
        if (getClass() != obj.getClass())
            return false;
        SerializationDestinationXml other = (SerializationDestinationXml) obj;
        if (serializedBeanXML == null) {
            if (other.serializedBeanXML != null)
                return false;
        } else if (!serializedBeanXML.equals(other.serializedBeanXML))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SerializationDestinationXml [serializedBeanXML=" + serializedBeanXML + "]";
    }
}
