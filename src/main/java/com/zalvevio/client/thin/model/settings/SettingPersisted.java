/*
 * Pairs a Setting with the SettingScope it is stored under; SettingsApi returns this pair from its
 * read, remove and write calls.
 */
package com.zalvevio.client.thin.model.settings;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SettingPersisted implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Setting setting;
    private SettingScope settingScope;

    public SettingPersisted() {
    }

    /**
     * Stores both arguments as given; the no-argument constructor instead leaves both null until
     * the setters run.
     */
    public SettingPersisted(Setting setting, SettingScope settingScope) {
        this.setting = setting;
        this.settingScope = settingScope;
    }

    public Setting getSetting() {
        return setting;
    }

    public SettingScope getSettingScope() {
        return settingScope;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    public void setSettingScope(SettingScope settingScope) {
        this.settingScope = settingScope;
    }
}
