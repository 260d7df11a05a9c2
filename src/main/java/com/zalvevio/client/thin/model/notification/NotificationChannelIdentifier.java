/*
 * Serializable wrapper around one channel id string. AdminNotificationConfiguration and
 * NotificationChannel use it to name a notification channel, and the id stays null until set.
 */
package com.zalvevio.client.thin.model.notification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class NotificationChannelIdentifier implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String notificationChannelId;

    public NotificationChannelIdentifier() {
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public void setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
    }
}
