package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;

public class ServerApiPermissionConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public ServerApiPermissionConfiguration() {
    }
}
