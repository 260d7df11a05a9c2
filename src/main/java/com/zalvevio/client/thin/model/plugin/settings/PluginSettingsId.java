package com.zalvevio.client.thin.model.plugin.settings;

public class PluginSettingsId implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public PluginSettingsId() {
    }
}
