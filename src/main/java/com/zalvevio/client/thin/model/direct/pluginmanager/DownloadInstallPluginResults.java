package com.zalvevio.client.thin.model.direct.pluginmanager;

public class DownloadInstallPluginResults implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public DownloadInstallPluginResults() {
    }
}
