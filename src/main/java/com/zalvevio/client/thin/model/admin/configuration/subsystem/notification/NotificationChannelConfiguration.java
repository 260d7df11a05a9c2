package com.zalvevio.client.thin.model.admin.configuration.subsystem.notification;

public class NotificationChannelConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured configuredId;
    private com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration installedConfigration;

    public NotificationChannelConfiguration() {
    }

    public com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured getConfiguredId() {
        return configuredId;
    }

    public com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration getInstalledConfigration() {
        return installedConfigration;
    }
}
