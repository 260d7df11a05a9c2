/*
 * Wraps the list of SettingPersisted entries that settingsList returns.
 */
package com.zalvevio.client.thin.model.settings;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingsPersisted implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty ArrayList; the getter returns the list itself, so adding through it
     * changes this object.
     */
    private List<SettingPersisted> settingsPersisted = new ArrayList<>();

    public SettingsPersisted() {
    }

    public List<SettingPersisted> getSettingsPersisted() {
        return settingsPersisted;
    }

    public void setSettingsPersisted(List<SettingPersisted> settingsPersisted) {
        this.settingsPersisted = settingsPersisted;
    }
}
