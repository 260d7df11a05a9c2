/*
 * Identifies a setting by a namespace and a key, both plain strings.
 */
package com.zalvevio.client.thin.model.settings;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SettingKey implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both start null; with no equals or hashCode defined here, two SettingKey objects holding the
     * same strings compare unequal and hash differently.
     */
    private String key;
    private String namespace;

    public SettingKey() {
    }

    public String getKey() {
        return key;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
