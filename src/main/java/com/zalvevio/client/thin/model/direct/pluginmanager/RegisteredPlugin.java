package com.zalvevio.client.thin.model.direct.pluginmanager;

public class RegisteredPlugin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.lang.String classKey;
    private java.util.List<com.zalvevio.client.thin.model.direct.pluginmanager.ClcPluginThin> thinList;

    public RegisteredPlugin() {
    }

    public RegisteredPlugin(java.lang.String classKey, java.util.List<com.zalvevio.client.thin.model.direct.pluginmanager.ClcPluginThin> thinList) {
        this.classKey = classKey;
        this.thinList = thinList;
    }
}
