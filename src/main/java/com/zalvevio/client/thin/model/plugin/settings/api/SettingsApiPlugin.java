package com.zalvevio.client.thin.model.plugin.settings.api;

public interface SettingsApiPlugin {
}
