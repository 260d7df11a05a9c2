package com.zalvevio.client.thin.model.plugin.settings;

public class SettingKeyPlugin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String namespace;
    private com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId settingsId;

    public SettingKeyPlugin() {
    }

    public SettingKeyPlugin(com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId settingsId) {
        this.settingsId = settingsId;
    }

    public java.lang.String getNamespace() {
        return namespace;
    }
}
