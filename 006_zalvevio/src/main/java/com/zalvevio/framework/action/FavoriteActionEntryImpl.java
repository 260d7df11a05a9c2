/*
 * Serializable value that pairs an action or group class key with a flag telling which of the two
 * it is. The no-argument constructor and setters allow bean-style filling, and classKey stays null
 * and group false until they are set.
 */
package com.zalvevio.framework.action;

import com.zalvevio.api.free.actions.framework.FavoriteActionEntry;

import java.io.Serializable;

public class FavoriteActionEntryImpl implements Serializable, FavoriteActionEntry {

    private static final long serialVersionUID = 1L;

    private String classKey;
    private boolean group;

    public FavoriteActionEntryImpl() {
    }

    public FavoriteActionEntryImpl(String classKey, boolean isGroup) {
        this.classKey = classKey;
        this.group = isGroup;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean isGroup) {
        this.group = isGroup;
    }

    @Override
    public String toString() {
        return "FavoriteActionEntry [classKey=" + classKey + ", group=" + group
                + "]";
    }

}
