/*
 * Names one configured instance of a notification channel: its own configured id and display name,
 * plus the id of the channel it belongs to. UserNotificationPreference stores it as the selected
 * channel, and ConfiguredChannelsStatus uses it as a map key.
 */
package com.zalvevio.client.thin.model.notification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class NotificationChannelIdentifierConfigured implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The class overrides neither equals nor hashCode. As a HashMap key, it therefore matches only
     * the same object, never another instance holding equal ids.
     */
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

    public void setNotificationChannelConfiguredId(String notificationChannelConfiguredId) {
        this.notificationChannelConfiguredId = notificationChannelConfiguredId;
    }

    public void setNotificationChannelConfiguredName(String notificationChannelConfiguredName) {
        this.notificationChannelConfiguredName = notificationChannelConfiguredName;
    }

    public void setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
    }
}
