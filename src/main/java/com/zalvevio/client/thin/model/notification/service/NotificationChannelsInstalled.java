/*
 * Collects AdminNotificationConfiguration objects, such as the defaults each channel creates, into
 * one list that can be sent as a single serializable object.
 */
package com.zalvevio.client.thin.model.notification.service;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationChannelsInstalled implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default and returned live; the setter replaces it without copying, so null can be
     * stored.
     */
    private List<AdminNotificationConfiguration> installedChannelDefaults = new ArrayList<>();

    public NotificationChannelsInstalled() {
    }

    public List<AdminNotificationConfiguration> getInstalledChannelDefaults() {
        return installedChannelDefaults;
    }

    public void setInstalledChannelDefaults(List<AdminNotificationConfiguration> installedChannelDefaults) {
        this.installedChannelDefaults = installedChannelDefaults;
    }
}
