package com.zalvevio.client.thin.model.persistence;

public class TransportInsertResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String id;
    private java.lang.String name;
    private boolean succes;

    public TransportInsertResult() {
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getName() {
        return name;
    }

    public boolean isSucces() {
        return succes;
    }
}
