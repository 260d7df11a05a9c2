/*
 * Holds one setting value as a string, null until set. PluginSettingHidden extends it without
 * adding any fields.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class PluginSetting implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public PluginSetting() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
