package com.zalvevio.client.thin.model.direct.pluginmanager;

public class DownloadInstallPluginRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public DownloadInstallPluginRequest() {
    }
}
