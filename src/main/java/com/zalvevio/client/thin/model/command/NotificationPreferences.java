package com.zalvevio.client.thin.model.command;

public class NotificationPreferences implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<String> recipientEmailAddresses;
    private com.zalvevio.client.thin.model.command.notification.ResultLinkTemplate resultLinkTemplate;
    private java.util.List<com.zalvevio.client.thin.model.notification.user.UserNotificationPreference> selectedChannels;
    private boolean notifyOnFailure;
    private boolean notifyOnSuccess;

    public NotificationPreferences() {
    }

    public java.util.List<String> getRecipientEmailAddresses() {
        return recipientEmailAddresses;
    }

    public com.zalvevio.client.thin.model.command.notification.ResultLinkTemplate getResultLinkTemplate() {
        return resultLinkTemplate;
    }

    public java.util.List<com.zalvevio.client.thin.model.notification.user.UserNotificationPreference> getSelectedChannels() {
        return selectedChannels;
    }

    public boolean isNotifyOnFailure() {
        return notifyOnFailure;
    }

    public boolean isNotifyOnSuccess() {
        return notifyOnSuccess;
    }

    public void setNotifyOnFailure(java.lang.Boolean arg0) {
        this.notifyOnFailure = arg0;
    }

    public void setNotifyOnSuccess(java.lang.Boolean arg0) {
        this.notifyOnSuccess = arg0;
    }

    public void setSelectedChannels(java.util.List<com.zalvevio.client.thin.model.notification.user.UserNotificationPreference> arg0) {
        this.selectedChannels = arg0;
    }
}
