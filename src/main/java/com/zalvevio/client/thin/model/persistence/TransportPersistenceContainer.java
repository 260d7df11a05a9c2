/*
 * Adds an integer count to the id, name and access flags inherited from
 * TransportPersistenceStructure. The count starts at zero and holds whatever the sender set.
 */
package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceContainer extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;

    public TransportPersistenceContainer() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
