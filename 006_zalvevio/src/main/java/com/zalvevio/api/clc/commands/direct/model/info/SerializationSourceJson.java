/*
 * Wraps the JSON-serialized beans fed into the JSON-to-XML conversion, as a mutable holder whose
 * equals, hashCode and toString depend only on its list.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;

import java.util.ArrayList;
import java.util.List;

public class SerializationSourceJson {
    private List<SerializedBeanJSON> serializedBeanJSON;

    /**
     * No defensive copy is made, so changes the caller makes to the list afterwards are visible
     * here.
     */
    public SerializationSourceJson(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }

    /**
     * Uses a new empty list rather than null, so getSerializedBeanJSON returns an empty list on a
     * default instance.
     */
    public SerializationSourceJson() {
        this(new ArrayList<SerializedBeanJSON>());
    }

    public List<SerializedBeanJSON> getSerializedBeanJSON() {
        return serializedBeanJSON;
    }

    public void setSerializedBeanJSON(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }

    /**
     * The result is 31 plus the list's hash, or exactly 31 when the list is null.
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Strict class comparison excludes subclasses; otherwise equality is ordered
        // element-by-element List equality, with null matching only null.
        if (getClass() != obj.getClass())
            return false;
        SerializationSourceJson other = (SerializationSourceJson) obj;
        if (serializedBeanJSON == null) {
            if (other.serializedBeanJSON != null)
                return false;
        } else if (!serializedBeanJSON.equals(other.serializedBeanJSON))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SerializationSourceJson [serializedBeanJSON=" + serializedBeanJSON + "]";
    }

}
