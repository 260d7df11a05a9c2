/*
 * Has no fields, so every instance carries the same serialized state. Because equals is not
 * overridden, only object identity tells two instances apart.
 */
package com.zalvevio.client.thin.model.plugin.settings;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class PluginSettingsId implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public PluginSettingsId() {
    }
}
