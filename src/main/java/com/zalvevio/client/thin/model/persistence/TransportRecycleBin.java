package com.zalvevio.client.thin.model.persistence;

public class TransportRecycleBin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int count;
    private java.lang.String id;
    private java.lang.String name;
    private java.lang.Object recycleBinUserId;
    private boolean readable;
    private boolean writeable;

    public TransportRecycleBin() {
    }

    public int getCount() {
        return count;
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.Object getRecycleBinUserId() {
        return recycleBinUserId;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWriteable() {
        return writeable;
    }
}
