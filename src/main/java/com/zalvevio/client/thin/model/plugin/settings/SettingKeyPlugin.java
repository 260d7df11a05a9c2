/*
 * A SettingKey that carries a PluginSettingsId, passed in the constructor or through the setter.
 * The no-argument constructor, which GWT RPC needs, leaves the id null.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import com.zalvevio.client.thin.model.settings.SettingKey;

import java.io.Serializable;

public class SettingKeyPlugin extends SettingKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private PluginSettingsId pluginSettingsId;

    public SettingKeyPlugin() {
    }

    public SettingKeyPlugin(PluginSettingsId pluginSettingsId) {
        this.pluginSettingsId = pluginSettingsId;
    }

    public PluginSettingsId getPluginSettingsId() {
        return pluginSettingsId;
    }

    public void setPluginSettingsId(PluginSettingsId pluginSettingsId) {
        this.pluginSettingsId = pluginSettingsId;
    }
}
