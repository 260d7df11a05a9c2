package com.zalvevio.client.thin.model.plugin.settings;

public class PluginSettingHidden extends com.zalvevio.client.thin.model.plugin.settings.PluginSetting implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public PluginSettingHidden() {
    }
}
