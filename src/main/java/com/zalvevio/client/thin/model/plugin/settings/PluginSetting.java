package com.zalvevio.client.thin.model.plugin.settings;

public class PluginSetting implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public PluginSetting() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(java.lang.String arg0) {
        this.value = arg0;
    }
}
