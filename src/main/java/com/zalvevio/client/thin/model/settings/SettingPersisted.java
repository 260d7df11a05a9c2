package com.zalvevio.client.thin.model.settings;

public interface SettingPersisted {

    com.zalvevio.client.thin.model.settings.Setting getSetting();

    com.zalvevio.client.thin.model.settings.SettingScope getSettingScope();
}
