/*
 * Keeps a mutable list of SerializedBeanJSON entries in a bean whose equals, hashCode and toString
 * all read that one list. The no-argument form starts with a new empty ArrayList. The list-taking
 * constructor and the setter keep whatever reference they get, including null, without copying.
 * Two instances compare equal when both lists are null or when the lists are equal element by
 * element.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;

import java.util.ArrayList;
import java.util.List;

public class SerializationSourceJson {

    
    public SerializationSourceJson(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }
    
    
    public SerializationSourceJson() {
        this(new ArrayList<SerializedBeanJSON>());
    }


    private List<SerializedBeanJSON> serializedBeanJSON;

    public List<SerializedBeanJSON> getSerializedBeanJSON() {
        return serializedBeanJSON;
    }

    public void setSerializedBeanJSON(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null list this yields 31; with an empty list, whose hash is 1, it yields 32.
        result = prime
                * result
                + ((serializedBeanJSON == null) ? 0 : serializedBeanJSON
                        .hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so subclasses are never equal to this type.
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
        return "SerializationSourceJson [serializedBeanJSON=" + serializedBeanJSON
                + "]";
    }

    
    
}
