/*
 * Serializable bean holding one recycle bin entry's name, deletion time, deleting user, original
 * location and list index, with the deletion time and location kept as plain strings; it has only
 * a no-argument constructor, getters and setters.
 */
package com.zalvevio.persistence;

import java.io.Serializable;

public class RecycleBinRecord implements Serializable {
    /**
     * Fixed so that instances written earlier still deserialize after the class is recompiled, as
     * long as the fields stay compatible.
     */
    static final long serialVersionUID = -1366044546573157266L;
    String name;
    String deletedTime;
    String deletedBy;
    String originalLocation;
    int index;

    public RecycleBinRecord() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getOriginalLocation() {
        return originalLocation;
    }

    public void setOriginalLocation(String originalLocation) {
        this.originalLocation = originalLocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(String deletedTime) {
        this.deletedTime = deletedTime;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }
}
