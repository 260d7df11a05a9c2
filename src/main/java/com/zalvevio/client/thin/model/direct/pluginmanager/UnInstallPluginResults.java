package com.zalvevio.client.thin.model.direct.pluginmanager;

public class UnInstallPluginResults implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public UnInstallPluginResults() {
    }
}
