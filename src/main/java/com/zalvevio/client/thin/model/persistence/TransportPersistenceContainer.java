package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceContainer extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object count;

    public TransportPersistenceContainer() {
    }

    public Object getCount() {
        return count;
    }

    public void setCount(Object count) {
        this.count = count;
    }
}
