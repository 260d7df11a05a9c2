/*
 * Serializable carrier for a list of CommonBeanSerialization beans that starts empty;
 * getCloneObjects hands back the stored list itself, so callers fill it in place or swap it with
 * setCloneObjects.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloneTransport implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<CommonBeanSerialization> cloneObjects = new ArrayList<>();

    public CloneTransport() {
    }

    public List<CommonBeanSerialization> getCloneObjects() {
        return cloneObjects;
    }

    public void setCloneObjects(List<CommonBeanSerialization> cloneObjects) {
        this.cloneObjects = cloneObjects;
    }
}
