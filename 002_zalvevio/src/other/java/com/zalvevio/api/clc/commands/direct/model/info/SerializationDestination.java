/*
 * Holds a mutable list of SerializedBeanJSON values as a plain bean, with equality and hashing
 * based on that list. The no-argument constructor starts with an empty ArrayList. The other
 * constructor and the setter store the caller's list reference as is, so later changes to that
 * list show through the getter, equals and hashCode.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;

import java.util.ArrayList;
import java.util.List;

public class SerializationDestination {

    public SerializationDestination(List<SerializedBeanJSON> serializedBeanJSON) {
        this.serializedBeanJSON = serializedBeanJSON;
    }
    
    
    public SerializationDestination() {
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
        // Yields 31 plus the list's hash. A null list gives 31, and an empty ArrayList, whose hash
        // is 1, gives 32.
        final int prime = 31;
        int result = 1;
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
        // Comparing exact runtime classes means a subclass instance never equals a
        // SerializationDestination, even with an equal list.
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
        return "SerializationDestination [serializedBeanJSON="
                + serializedBeanJSON + "]";
    }
    
    
    
    
}
