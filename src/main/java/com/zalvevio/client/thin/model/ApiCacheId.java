/*
 * A serialisable wrapper around a string id, usable with both Java and GWT RPC serialisation. Two
 * instances are equal when their ids are equal.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Objects;

public class ApiCacheId implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public ApiCacheId() {
    }

    public ApiCacheId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Null ids compare equal to each other, and a subclass instance with the same id also
        // counts as equal.
        return obj instanceof ApiCacheId && Objects.equals(id, ((ApiCacheId) obj).id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
