package com.zalvevio.client.thin.model.persistence;

public class TransportSearchResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String id;
    private java.util.List<com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation> metadataAssociations;
    private java.lang.String name;
    private java.lang.String path;
    private float searchScore;

    public TransportSearchResult() {
    }

    public java.lang.String getId() {
        return id;
    }

    public java.util.List<com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation> getMetadataAssociations() {
        return metadataAssociations;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.String getPath() {
        return path;
    }

    public float getSearchScore() {
        return searchScore;
    }
}
