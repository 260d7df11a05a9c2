package com.zalvevio.client.thin.model.notification;

public class NotificationChannelIdentifier implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String notificationChannelId;

    public NotificationChannelIdentifier() {
    }

    public java.lang.String getNotificationChannelId() {
        return notificationChannelId;
    }
}
