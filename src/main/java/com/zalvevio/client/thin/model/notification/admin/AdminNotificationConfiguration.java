/*
 * Holds an administrator's setup for one notification channel: the channel identifier, an enable
 * flag and an ordered list of parameters. NotificationChannel.createDefaults returns one and
 * validate receives one. publish reads one together with a user preference, and
 * NotificationChannelsInstalled collects such defaults into a list.
 */
package com.zalvevio.client.thin.model.notification.admin;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier;
import com.zalvevio.client.thin.model.notification.NotificationParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdminNotificationConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, and the getter returns it live, so parameters can be appended in place.
     */
    private List<NotificationParameter> adminConfiguration = new ArrayList<>();
    private NotificationChannelIdentifier channel;
    /**
     * False until set, so a new configuration starts with its channel disabled.
     */
    private boolean channelEnabled;

    public AdminNotificationConfiguration() {
    }

    public List<NotificationParameter> getAdminConfiguration() {
        return adminConfiguration;
    }

    public NotificationChannelIdentifier getChannel() {
        return channel;
    }

    public boolean isChannelEnabled() {
        return channelEnabled;
    }

    public void setAdminConfiguration(List<NotificationParameter> adminConfiguration) {
        this.adminConfiguration = adminConfiguration;
    }

    public void setChannel(NotificationChannelIdentifier channel) {
        this.channel = channel;
    }

    public void setChannelEnabled(boolean channelEnabled) {
        this.channelEnabled = channelEnabled;
    }
}
