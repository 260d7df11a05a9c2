package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceFile implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public TransportPersistenceFile() {
    }
}
