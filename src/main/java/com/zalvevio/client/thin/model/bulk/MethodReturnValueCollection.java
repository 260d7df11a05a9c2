/*
 * Wraps a list of returned elements in its own serializable type, so it can stand as one field of
 * an invocation result.
 */
package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a collection that an invoked server API method returned.
 */
public class MethodReturnValueCollection implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds untyped elements and starts empty; the setter replaces the list itself.
     */
    private List<Object> collection = new ArrayList<>();

    public MethodReturnValueCollection() {
    }

    public List<Object> getCollection() {
        return collection;
    }

    public void setCollection(List<Object> collection) {
        this.collection = collection;
    }
}
