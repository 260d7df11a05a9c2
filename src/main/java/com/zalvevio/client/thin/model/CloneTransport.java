package com.zalvevio.client.thin.model;

public class CloneTransport implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object cloneObjects;

    public CloneTransport() {
    }

    public java.lang.Object getCloneObjects() {
        return cloneObjects;
    }
}
