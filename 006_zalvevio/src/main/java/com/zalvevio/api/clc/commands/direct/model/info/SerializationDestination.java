/*
 * Carries the JSON-serialized beans that the XML-to-JSON conversion returns, as a mutable value
 * object whose equality and hash code depend only on that one list.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;

import java.util.ArrayList;
import java.util.List;

public class SerializationDestination {
    private List<SerializedBeanJSON> serializedBeanJSON;

    /**
     * Keeps the caller's list reference without copying, so later edits to that list show through
     * here; null is accepted.
     */
    public SerializationDestination(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }

    /**
     * Starts from an empty mutable list so callers can fill it through the getter.
     */
    public SerializationDestination() {
        this(new ArrayList<SerializedBeanJSON>());
    }

    public List<SerializedBeanJSON> getSerializedBeanJSON() {
        return serializedBeanJSON;
    }

    public void setSerializedBeanJSON(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }

    /**
     * With seed 1 and prime 31, a null list gives 31 and an empty list gives 32, because an empty
     * List hashes to 1.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serializedBeanJSON == null) ? 0 : serializedBeanJSON.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rules out subclasses; two null lists are equal, otherwise List.equals
        // compares elements pairwise in order.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SerializationDestination other = (SerializationDestination) obj;
        if (serializedBeanJSON == null) {
            if (other.serializedBeanJSON != null)
                return false;
        } else if (!serializedBeanJSON.equals(other.serializedBeanJSON))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SerializationDestination [serializedBeanJSON=" + serializedBeanJSON + "]";
    }

}
