/*
 * Bundles a list of settings with a plugin id, a cache id and a setting scope. SettingsApiPlugin
 * reads, writes, removes and lists values of this type.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.settings.SettingScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PluginSettings implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ApiCacheId cacheId;
    private PluginSettingsId pluginId;
    /**
     * Starts empty rather than null. setPluginSettings stores the given list itself, so later
     * changes to that list show here.
     */
    private List<PluginSetting> pluginSettings = new ArrayList<>();
    private SettingScope settingScope;

    public PluginSettings() {
    }

    public ApiCacheId getCacheId() {
        return cacheId;
    }

    public PluginSettingsId getPluginId() {
        return pluginId;
    }

    public List<PluginSetting> getPluginSettings() {
        return pluginSettings;
    }

    public SettingScope getSettingScope() {
        return settingScope;
    }

    public void setCacheId(ApiCacheId cacheId) {
        this.cacheId = cacheId;
    }

    public void setPluginId(PluginSettingsId pluginId) {
        this.pluginId = pluginId;
    }

    public void setPluginSettings(List<PluginSetting> pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public void setSettingScope(SettingScope settingScope) {
        this.settingScope = settingScope;
    }
}
