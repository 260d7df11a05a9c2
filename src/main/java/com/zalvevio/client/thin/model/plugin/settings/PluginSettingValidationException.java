package com.zalvevio.client.thin.model.plugin.settings;

public class PluginSettingValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginSettingValidationException() {
        super();
    }

    public PluginSettingValidationException(java.lang.String message) {
        super(message);
    }

    public PluginSettingValidationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public PluginSettingValidationException(java.lang.Throwable cause) {
        super(cause);
    }
}
