package com.zalvevio.client.thin.model.settings;

public class Setting implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.ApiCacheId cacheId;
    private com.zalvevio.client.thin.model.settings.SettingKey settingKey;
    private com.zalvevio.client.thin.model.serialization.SerializedBeanXML settingValue;

    public Setting() {
    }

    public Setting(com.zalvevio.client.thin.model.settings.SettingKey settingKey, com.zalvevio.client.thin.model.serialization.SerializedBeanXML sb, com.zalvevio.client.thin.model.ApiCacheId cacheId) {
        this.settingKey = settingKey;
        this.settingValue = sb;
        this.cacheId = cacheId;
    }

    public com.zalvevio.client.thin.model.ApiCacheId getCacheId() {
        return cacheId;
    }

    public com.zalvevio.client.thin.model.settings.SettingKey getSettingKey() {
        return settingKey;
    }

    public com.zalvevio.client.thin.model.serialization.SerializedBeanXML getSettingValue() {
        return settingValue;
    }
}
