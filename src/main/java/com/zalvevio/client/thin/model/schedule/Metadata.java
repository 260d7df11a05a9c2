/*
 * Maps string keys to SerializedBeanXML values so a job schedule manifest can carry serialized
 * beans by name.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Metadata implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty HashMap; a key maps to at most one value, so putting an existing key
     * replaces its bean.
     */
    private Map<String,SerializedBeanXML> metadataMap = new HashMap<>();

    public Metadata() {
    }

    public Map<String,SerializedBeanXML> getMetadataMap() {
        return metadataMap;
    }

    public void setMetadataMap(Map<String,SerializedBeanXML> metadataMap) {
        this.metadataMap = metadataMap;
    }
}
