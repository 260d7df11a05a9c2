/*
 * Stores, as a server configuration module, a limit on concurrent channel publishing and the list
 * of notification channel configurations.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.notification;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so it reads null until set, and unboxing that null into an int throws
     * NullPointerException. Any value is accepted, including zero or a negative number.
     */
    private Integer concurrentChannelPublishLimit;
    /**
     * Empty by default and handed out live by its getter; the setter stores the caller's list
     * without copying it.
     */
    private List<NotificationChannelConfiguration> notificationChannelConfigurations = new ArrayList<>();

    public NotificationConfiguration() {
    }

    public Integer getConcurrentChannelPublishLimit() {
        return concurrentChannelPublishLimit;
    }

    public List<NotificationChannelConfiguration> getNotificationChannelConfigurations() {
        return notificationChannelConfigurations;
    }

    public void setConcurrentChannelPublishLimit(Integer concurrentChannelPublishLimit) {
        this.concurrentChannelPublishLimit = concurrentChannelPublishLimit;
    }

    public void setNotificationChannelConfigurations(List<NotificationChannelConfiguration> notificationChannelConfigurations) {
        this.notificationChannelConfigurations = notificationChannelConfigurations;
    }
}
