package com.zalvevio.client.thin.model.direct.pluginmanager;

public class GetRegisteredPluginsResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object registeredPlugins;

    public GetRegisteredPluginsResult() {
    }

    public java.lang.Object getRegisteredPlugins() {
        return registeredPlugins;
    }
}
