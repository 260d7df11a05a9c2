/*
 * Pairs one configured notification channel identifier with an AdminNotificationConfiguration, so
 * the two travel together through GWT RPC and Java serialization, for example inside a
 * NotificationConfiguration's list.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.notification;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;

import java.io.Serializable;

public class NotificationChannelConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private NotificationChannelIdentifierConfigured configuredId;
    /**
     * Both fields are null until set and can be set independently, so an entry may carry an
     * identifier without a configuration, or the reverse.
     */
    private AdminNotificationConfiguration installedConfigration;

    public NotificationChannelConfiguration() {
    }

    public NotificationChannelIdentifierConfigured getConfiguredId() {
        return configuredId;
    }

    public AdminNotificationConfiguration getInstalledConfigration() {
        return installedConfigration;
    }

    public void setConfiguredId(NotificationChannelIdentifierConfigured configuredId) {
        this.configuredId = configuredId;
    }

    public void setInstalledConfigration(AdminNotificationConfiguration installedConfigration) {
        this.installedConfigration = installedConfigration;
    }
}
