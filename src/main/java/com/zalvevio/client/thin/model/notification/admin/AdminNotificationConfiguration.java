package com.zalvevio.client.thin.model.notification.admin;

public class AdminNotificationConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.notification.NotificationParameter> adminConfiguration;
    private com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier channel;
    private boolean channelEnabled;

    public AdminNotificationConfiguration() {
    }

    public java.util.List<com.zalvevio.client.thin.model.notification.NotificationParameter> getAdminConfiguration() {
        return adminConfiguration;
    }

    public com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier getChannel() {
        return channel;
    }

    public boolean isChannelEnabled() {
        return channelEnabled;
    }
}
