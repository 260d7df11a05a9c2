package com.zalvevio.client.thin.model.schedule;

public class Metadata implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object metadataMap;

    public Metadata() {
    }

    public java.lang.Object getMetadataMap() {
        return metadataMap;
    }
}
