/*
 * Joins the plugin contract and the notification channel contract into one type and adds no
 * members of its own.
 */
package com.zalvevio.api.clientserver.notification;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.client.thin.model.notification.plugin.NotificationChannel;

public interface NotificationChannelPlugin extends ClcPlugin, NotificationChannel {
}
