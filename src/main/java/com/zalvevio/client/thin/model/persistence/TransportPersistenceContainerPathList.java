package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceContainerPathList implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object counts;
    private String[][] paths;

    public TransportPersistenceContainerPathList() {
    }

    public java.lang.Object getCounts() {
        return counts;
    }

    public String[][] getPaths() {
        return paths;
    }
}
