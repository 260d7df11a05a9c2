package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceContainer implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public TransportPersistenceContainer() {
    }
}
