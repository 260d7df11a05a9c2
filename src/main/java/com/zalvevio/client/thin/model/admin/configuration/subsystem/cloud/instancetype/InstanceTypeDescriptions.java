package com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud.instancetype;

public class InstanceTypeDescriptions implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public InstanceTypeDescriptions() {
    }
}
