package com.zalvevio.client.thin.model.notification.service;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationChannelsInstalled implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<Object> installedChannelDefaults = new ArrayList<>();

    public NotificationChannelsInstalled() {
    }

    public List<Object> getInstalledChannelDefaults() {
        return installedChannelDefaults;
    }

    public void setInstalledChannelDefaults(List<Object> installedChannelDefaults) {
        this.installedChannelDefaults = installedChannelDefaults;
    }
}
