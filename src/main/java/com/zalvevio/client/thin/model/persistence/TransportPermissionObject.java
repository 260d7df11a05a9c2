package com.zalvevio.client.thin.model.persistence;

public class TransportPermissionObject implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String group;
    private boolean readable;
    private boolean writable;

    public TransportPermissionObject() {
    }

    public java.lang.String getGroup() {
        return group;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }
}
