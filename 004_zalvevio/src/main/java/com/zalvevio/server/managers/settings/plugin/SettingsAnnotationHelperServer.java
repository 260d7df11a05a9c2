/*
 * Attaches a plugin settings context to a target plugin object by wrapping a session or a ready
 * settings API in a PluginSetting; with a session the API is built only when first needed.
 */
package com.zalvevio.server.managers.settings.plugin;

import com.zalvevio.api.clientserver.plugin.settings.SettingsAnnotationHelper;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.model.CLCServerApplicationSession;

public class SettingsAnnotationHelperServer {

	/**
	 * apply the settings context
	 */
	public static void applyPluginSettingsContext(final Object targetPlugin, CLCServerApplicationSession session) {
		SettingsAnnotationHelper.applyPluginSettingsContext(targetPlugin, new PluginSetting(session));
	}

	public static void applyPluginSettingsContext(final Object targetPlugin, SettingsApi settingsApi) {
		SettingsAnnotationHelper.applyPluginSettingsContext(targetPlugin, new PluginSetting(settingsApi));

	}

}
