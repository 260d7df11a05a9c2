package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public TransportPersistenceModel() {
    }
}
