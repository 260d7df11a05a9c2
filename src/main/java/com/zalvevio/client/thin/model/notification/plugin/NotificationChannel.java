package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;

public interface NotificationChannel {

    Object createDefaults();

    NotificationChannelIdentifier getIdentifier();

    Object publish(UserNotificationPreference arg0, AdminNotificationConfiguration arg1, ICommandOutputDestiller arg2);

    Object validate(AdminNotificationConfiguration arg0);
}
