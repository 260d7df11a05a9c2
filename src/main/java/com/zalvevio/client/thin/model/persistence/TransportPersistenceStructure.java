package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceStructure implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String id;
    private java.lang.String name;
    private boolean readable;
    private boolean writeable;

    public TransportPersistenceStructure() {
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getName() {
        return name;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWriteable() {
        return writeable;
    }
}
