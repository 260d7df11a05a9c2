package com.zalvevio.client.thin.model.notification;

public class NotificationChannelIdentifierConfigured implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String notificationChannelConfiguredId;
    private String notificationChannelConfiguredName;
    private String notificationChannelId;

    public NotificationChannelIdentifierConfigured() {
    }

    public String getNotificationChannelConfiguredId() {
        return notificationChannelConfiguredId;
    }

    public String getNotificationChannelConfiguredName() {
        return notificationChannelConfiguredName;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }
}
