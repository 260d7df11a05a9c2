package com.zalvevio.client.thin.model.notification.service;

public class NotificationChannelsInstalled implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object installedChannelDefaults;

    public NotificationChannelsInstalled() {
    }

    public java.lang.Object getInstalledChannelDefaults() {
        return installedChannelDefaults;
    }
}
