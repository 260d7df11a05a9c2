package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

/**
 * Marker inteface to create SettingsApiPlugins that needs to be closed using
 * try-with-resources.
 * 
 */
public interface SettingsApiPluginAutoCloseable extends SettingsApiPlugin,
		AutoCloseable {

}
