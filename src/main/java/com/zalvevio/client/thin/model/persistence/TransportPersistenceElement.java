package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceElement extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] attributes;
    private Object compressed;
    private String description;
    private Object fileSize;
    private Object objectVersion;
    private Object rootObjId;
    private Object rootUniqueId;
    private Object saveCount;
    private Object subType;
    private Object type;
    private Object typeVersion;

    public TransportPersistenceElement() {
    }

    public byte[] getAttributes() {
        return attributes;
    }

    public Object getCompressed() {
        return compressed;
    }

    public String getDescription() {
        return description;
    }

    public Object getFileSize() {
        return fileSize;
    }

    public Object getObjectVersion() {
        return objectVersion;
    }

    public Object getRootObjId() {
        return rootObjId;
    }

    public Object getRootUniqueId() {
        return rootUniqueId;
    }

    public Object getSaveCount() {
        return saveCount;
    }

    public Object getSubType() {
        return subType;
    }

    public Object getType() {
        return type;
    }

    public Object getTypeVersion() {
        return typeVersion;
    }

    public void setAttributes(byte[] attributes) {
        this.attributes = attributes;
    }

    public void setCompressed(Object compressed) {
        this.compressed = compressed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileSize(Object fileSize) {
        this.fileSize = fileSize;
    }

    public void setObjectVersion(Object objectVersion) {
        this.objectVersion = objectVersion;
    }

    public void setRootObjId(Object rootObjId) {
        this.rootObjId = rootObjId;
    }

    public void setRootUniqueId(Object rootUniqueId) {
        this.rootUniqueId = rootUniqueId;
    }

    public void setSaveCount(Object saveCount) {
        this.saveCount = saveCount;
    }

    public void setSubType(Object subType) {
        this.subType = subType;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setTypeVersion(Object typeVersion) {
        this.typeVersion = typeVersion;
    }
}
