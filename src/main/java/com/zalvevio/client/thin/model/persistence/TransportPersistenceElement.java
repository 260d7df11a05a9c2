/*
 * Extends TransportPersistenceStructure with the stored details of one element: a raw attribute
 * byte array and a compression flag, type and subtype strings with a type version, version and
 * save counters, a file size, and a root object named by both an int id and a string id. Each
 * value is a plain field with a getter and setter, so nothing keeps related values such as the two
 * root ids consistent. Numbers start at zero, the flag false and references null.
 */
package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceElement extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getAttributes and setAttributes pass the same array reference in and out, so an edit made
     * through either side shows in both.
     */
    private byte[] attributes;
    private boolean compressed;
    private String description;
    /**
     * Held as a long, so sizes beyond the int maximum of 2,147,483,647 fit.
     */
    private long fileSize;
    private int objectVersion;
    private int rootObjId;
    private String rootUniqueId;
    private int saveCount;
    private String subType;
    private String type;
    private int typeVersion;

    public TransportPersistenceElement() {
    }

    public byte[] getAttributes() {
        return attributes;
    }

    public boolean getCompressed() {
        return compressed;
    }

    public String getDescription() {
        return description;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getObjectVersion() {
        return objectVersion;
    }

    public int getRootObjId() {
        return rootObjId;
    }

    public String getRootUniqueId() {
        return rootUniqueId;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public String getSubType() {
        return subType;
    }

    public String getType() {
        return type;
    }

    public int getTypeVersion() {
        return typeVersion;
    }

    public void setAttributes(byte[] attributes) {
        this.attributes = attributes;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setObjectVersion(int objectVersion) {
        this.objectVersion = objectVersion;
    }

    public void setRootObjId(int rootObjId) {
        this.rootObjId = rootObjId;
    }

    public void setRootUniqueId(String rootUniqueId) {
        this.rootUniqueId = rootUniqueId;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeVersion(int typeVersion) {
        this.typeVersion = typeVersion;
    }
}
