package com.zalvevio.client.thin.model.notification.user;

public class UserNotificationPreference implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured selectedChannel;
    private boolean notifyError;
    private boolean notifySuccess;

    public UserNotificationPreference() {
    }

    public com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured getSelectedChannel() {
        return selectedChannel;
    }

    public boolean isNotifyError() {
        return notifyError;
    }

    public boolean isNotifySuccess() {
        return notifySuccess;
    }
}
