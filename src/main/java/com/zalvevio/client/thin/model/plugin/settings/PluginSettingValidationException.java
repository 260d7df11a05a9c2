/*
 * A ServiceException subtype that SettingsApiPlugin.settingWrite declares it may throw. Each of
 * the four constructors passes its arguments unchanged to the matching super constructor.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class PluginSettingValidationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PluginSettingValidationException() {
        super();
    }

    public PluginSettingValidationException(String message) {
        super(message);
    }

    public PluginSettingValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginSettingValidationException(Throwable cause) {
        super(cause);
    }
}
