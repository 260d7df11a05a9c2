/*
 * Carries a single string id for a cloud preset, serializable through both Java serialization and
 * GWT RPC, with one plain getter and setter.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CloudPreset implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public CloudPreset() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
