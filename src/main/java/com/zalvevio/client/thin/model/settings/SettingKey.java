package com.zalvevio.client.thin.model.settings;

public class SettingKey implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object key;
    private String namespace;

    public SettingKey() {
    }

    public java.lang.Object getKey() {
        return key;
    }

    public String getNamespace() {
        return namespace;
    }
}
