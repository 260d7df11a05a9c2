/*
 * Check that the settings base runs on a plugin's settings before writing them; throwing the
 * exception stops the write.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;

public interface PluginSettingsValidator {
       void validate(PluginSettings settings) throws PluginSettingValidationException;
}
