package com.zalvevio.client.thin.model.direct.pluginmanager;

public class GetRegisteredPluginsRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object pluginIds;

    public GetRegisteredPluginsRequest() {
    }

    public java.lang.Object getPluginIds() {
        return pluginIds;
    }
}
