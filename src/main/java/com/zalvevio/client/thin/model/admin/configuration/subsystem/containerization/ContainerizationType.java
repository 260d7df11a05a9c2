package com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization;

public class ContainerizationType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ContainerizationType() {
    }
}
