package com.zalvevio.client.thin.model.plugin.settings;

public class PluginSettings implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.ApiCacheId cacheId;
    private com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId pluginId;
    private java.util.List<com.zalvevio.client.thin.model.plugin.settings.PluginSetting> pluginSettings;
    private com.zalvevio.client.thin.model.settings.SettingScope settingScope;

    public PluginSettings() {
    }

    public com.zalvevio.client.thin.model.ApiCacheId getCacheId() {
        return cacheId;
    }

    public com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId getPluginId() {
        return pluginId;
    }

    public java.util.List<com.zalvevio.client.thin.model.plugin.settings.PluginSetting> getPluginSettings() {
        return pluginSettings;
    }

    public com.zalvevio.client.thin.model.settings.SettingScope getSettingScope() {
        return settingScope;
    }

    public void setCacheId(com.zalvevio.client.thin.model.ApiCacheId arg0) {
        this.cacheId = arg0;
    }
}
