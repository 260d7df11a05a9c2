package com.zalvevio.client.thin.model.settings;

public class SettingsPersisted implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.settings.SettingPersisted> settingsPersisted;

    public SettingsPersisted() {
    }

    public java.util.List<com.zalvevio.client.thin.model.settings.SettingPersisted> getSettingsPersisted() {
        return settingsPersisted;
    }
}
