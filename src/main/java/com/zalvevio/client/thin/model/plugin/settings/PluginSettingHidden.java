/*
 * Adds no fields to PluginSetting and differs only by its class, which callers can test with
 * instanceof.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import java.io.Serializable;

public class PluginSettingHidden extends PluginSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    public PluginSettingHidden() {
    }
}
