package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

public class SafeFileDirectory implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String configuredSafeDirectoryPath;

    public SafeFileDirectory() {
    }

    public java.lang.String getConfiguredSafeDirectoryPath() {
        return configuredSafeDirectoryPath;
    }

    public void setConfiguredSafeDirectoryPath(java.lang.String arg0) {
        this.configuredSafeDirectoryPath = arg0;
    }
}
