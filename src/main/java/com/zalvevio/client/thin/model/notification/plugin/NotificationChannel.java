/*
 * Contract that each notification channel plugin implements. A plugin names itself with an
 * identifier, supplies a default admin configuration, validates an admin configuration, and
 * publishes a process outcome.
 */
package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier;
import com.zalvevio.client.thin.model.notification.NotificationException;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;

public interface NotificationChannel {

    AdminNotificationConfiguration createDefaults();

    NotificationChannelIdentifier getIdentifier();

    /**
     * Takes the user's preference, the admin configuration and the destiller that supplies the
     * message and owner details; failures are declared as NotificationException.
     */
    void publish(UserNotificationPreference preference, AdminNotificationConfiguration configuration, ICommandOutputDestiller destiller) throws NotificationException;

    void validate(AdminNotificationConfiguration configuration) throws ServiceException;
}
