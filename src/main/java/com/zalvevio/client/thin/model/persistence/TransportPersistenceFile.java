/*
 * Adds a type field declared as Object, so any value can be stored in it and callers must check
 * and cast what getType returns.
 */
package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceFile extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object type;

    public TransportPersistenceFile() {
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
