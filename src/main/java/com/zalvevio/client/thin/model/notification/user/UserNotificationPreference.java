/*
 * A user's choice of configured channel and whether to be told about errors, successes or both.
 * NotificationChannel.publish receives it alongside the admin configuration.
 */
package com.zalvevio.client.thin.model.notification.user;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured;

import java.io.Serializable;

public class UserNotificationPreference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until a channel is chosen.
     */
    private NotificationChannelIdentifierConfigured selectedChannel;
    /**
     * Both flags default to false, so a fresh preference asks for no notifications until one is
     * set.
     */
    private boolean notifyError;
    private boolean notifySuccess;

    public UserNotificationPreference() {
    }

    public NotificationChannelIdentifierConfigured getSelectedChannel() {
        return selectedChannel;
    }

    public boolean isNotifyError() {
        return notifyError;
    }

    public boolean isNotifySuccess() {
        return notifySuccess;
    }

    public void setNotifyError(boolean notifyError) {
        this.notifyError = notifyError;
    }

    public void setNotifySuccess(boolean notifySuccess) {
        this.notifySuccess = notifySuccess;
    }

    public void setSelectedChannel(NotificationChannelIdentifierConfigured selectedChannel) {
        this.selectedChannel = selectedChannel;
    }
}
