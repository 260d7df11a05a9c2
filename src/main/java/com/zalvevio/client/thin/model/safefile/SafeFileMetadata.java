/*
 * Wraps a string-to-string map of metadata entries so it can cross GWT RPC and Java serialization.
 */
package com.zalvevio.client.thin.model.safefile;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SafeFileMetadata implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Map<String,String> metadata = new HashMap<>();

    public SafeFileMetadata() {
    }

    /**
     * Stores the given map itself, not a copy, so later changes made through the caller's
     * reference show up here; passing null makes getMetadata return null.
     */
    public SafeFileMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Map<String,String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String,String> metadata) {
        this.metadata = metadata;
    }
}
