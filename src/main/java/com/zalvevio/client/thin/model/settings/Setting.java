/*
 * Joins a SettingKey to its value, held as a SerializedBeanXML, and an ApiCacheId;
 * SettingPersisted pairs a Setting with its SettingScope.
 */
package com.zalvevio.client.thin.model.settings;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.io.Serializable;

public class Setting implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ApiCacheId cacheId;
    private SettingKey settingKey;
    /**
     * Declared with the raw SerializedBeanXML type, so any subclass such as SerializedBeanJSON
     * fits here.
     */
    private SerializedBeanXML settingValue;

    public Setting() {
    }

    /**
     * Takes key, value and cache id in that order, which differs from the field order; all three
     * are stored as given without null checks.
     */
    public Setting(SettingKey settingKey, SerializedBeanXML settingValue, ApiCacheId cacheId) {
        this.settingKey = settingKey;
        this.settingValue = settingValue;
        this.cacheId = cacheId;
    }

    public ApiCacheId getCacheId() {
        return cacheId;
    }

    public SettingKey getSettingKey() {
        return settingKey;
    }

    public SerializedBeanXML getSettingValue() {
        return settingValue;
    }

    public void setCacheId(ApiCacheId cacheId) {
        this.cacheId = cacheId;
    }

    public void setSettingKey(SettingKey settingKey) {
        this.settingKey = settingKey;
    }

    public void setSettingValue(SerializedBeanXML settingValue) {
        this.settingValue = settingValue;
    }
}
