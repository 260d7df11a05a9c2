/*
 * Reports the last error recorded for each configured channel, as a map from configured channel to
 * ThinException.
 */
package com.zalvevio.client.thin.model.notification.service;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConfiguredChannelsStatus implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are compared by identity, because NotificationChannelIdentifierConfigured defines no
     * equals or hashCode. A lookup must therefore use the same instance that was used to put the
     * entry.
     */
    private Map<NotificationChannelIdentifierConfigured, ThinException> lastKnownChannelErrors = new HashMap<>();

    public ConfiguredChannelsStatus() {
    }

    public Map<NotificationChannelIdentifierConfigured, ThinException> getLastKnownChannelErrors() {
        return lastKnownChannelErrors;
    }

    public void setLastKnownChannelErrors(Map<NotificationChannelIdentifierConfigured, ThinException> lastKnownChannelErrors) {
        this.lastKnownChannelErrors = lastKnownChannelErrors;
    }
}
