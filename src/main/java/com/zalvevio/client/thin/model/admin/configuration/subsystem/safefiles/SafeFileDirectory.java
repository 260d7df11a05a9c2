/*
 * Wraps one configured directory path as a string that travels through GWT RPC and Java
 * serialization; the path is stored as given and is not checked or normalized.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SafeFileDirectory implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String configuredSafeDirectoryPath;

    public SafeFileDirectory() {
    }

    public String getConfiguredSafeDirectoryPath() {
        return configuredSafeDirectoryPath;
    }

    public void setConfiguredSafeDirectoryPath(String configuredSafeDirectoryPath) {
        this.configuredSafeDirectoryPath = configuredSafeDirectoryPath;
    }
}
