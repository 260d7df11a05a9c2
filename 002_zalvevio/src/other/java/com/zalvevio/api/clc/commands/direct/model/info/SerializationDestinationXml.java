/*
 * Wraps a mutable list of SerializedBeanXML values as a bean whose equals and hashCode depend only
 * on that list. A new instance made without arguments owns a fresh empty ArrayList. Passing a list
 * to the constructor or setter keeps that same reference, so the caller and this object share one
 * list. The getter hands out that live list too, so edits through it change this object's equality
 * and hash.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.util.ArrayList;
import java.util.List;

public class SerializationDestinationXml {

    private List<SerializedBeanXML> serializedBeanXML;
    
    
    public SerializationDestinationXml() {
        this(new ArrayList<SerializedBeanXML>());
    }
    
    public SerializationDestinationXml(List<SerializedBeanXML> serializedBeanXML) {
        this.serializedBeanXML = serializedBeanXML;
    }

    /**
     * @return the serializedBeanXML
     */
    public List<SerializedBeanXML> getSerializedBeanXML() {
        return serializedBeanXML;
    }

    /**
     * @param serializedBeanXML
     *            the serializedBeanXML to set
     */
    public void setSerializedBeanXML(List<SerializedBeanXML> serializedBeanXML) {
        this.serializedBeanXML = serializedBeanXML;
    }

    @Override
    public int hashCode() {
        // Result is 31 * 1 + list hash, so a null list hashes to 31 and an empty list to 32,
        // matching equals, which treats two null lists as equal.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((serializedBeanXML == null) ? 0 : serializedBeanXML
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check keeps equality symmetric, since a subclass with the same list
        // still compares unequal.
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
        return "SerializationDestinationXml [serializedBeanXML="
                + serializedBeanXML + "]";
    }
    
    
    
    
}
