package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceElement implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] attributes;
    private java.lang.Object compressed;
    private java.lang.Object description;
    private java.lang.Object fileSize;
    private java.lang.String id;
    private java.lang.String name;
    private java.lang.Object objectVersion;
    private java.lang.Object rootObjId;
    private java.lang.Object rootUniqueId;
    private java.lang.Object saveCount;
    private java.lang.Object subType;
    private java.lang.Object type;
    private java.lang.Object typeVersion;

    public TransportPersistenceElement() {
    }

    public byte[] getAttributes() {
        return attributes;
    }

    public java.lang.Object getCompressed() {
        return compressed;
    }

    public java.lang.Object getDescription() {
        return description;
    }

    public java.lang.Object getFileSize() {
        return fileSize;
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.Object getObjectVersion() {
        return objectVersion;
    }

    public java.lang.Object getRootObjId() {
        return rootObjId;
    }

    public java.lang.Object getRootUniqueId() {
        return rootUniqueId;
    }

    public java.lang.Object getSaveCount() {
        return saveCount;
    }

    public java.lang.Object getSubType() {
        return subType;
    }

    public java.lang.Object getType() {
        return type;
    }

    public java.lang.Object getTypeVersion() {
        return typeVersion;
    }

    public void setAttributes(byte[] arg0) {
        this.attributes = arg0;
    }
}
