/*
 * Supplies the abstract plugin settings base with a store kept locally, built from a settings
 * folder and a settings context given at construction. All validation, hidden-value encryption and
 * transient-default handling come from the base class; this class only decides where settings are
 * stored.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.clientserver.settings.bean.Settings;
import com.zalvevio.api.clientserver.settings.bean.SettingsLocal;
import com.zalvevio.api.clientserver.settings.context.SettingsContext;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;

import java.io.File;

public class PluginSettingsLocal extends PluginSettingsAbstract {

    private File settingsFolder;
    private SettingsContext settingsContext;

    public PluginSettingsLocal(File settingsFolder, SettingsContext settingsContext) {
        this.settingsFolder = settingsFolder;
        this.settingsContext = settingsContext;
    }

    @Override
    protected Settings<PluginSettings> createPluginSettings() {
        // The base calls this only while its cached store is still null, so each instance normally
        // builds one local store and reuses it for every later call.
        return new SettingsLocal<>(PluginSettings.class, settingsFolder, settingsContext);
    }
    

}
