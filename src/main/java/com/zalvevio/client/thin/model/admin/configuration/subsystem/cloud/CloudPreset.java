package com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud;

public class CloudPreset implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public CloudPreset() {
    }

    public String getId() {
        return id;
    }
}
