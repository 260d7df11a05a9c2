package com.zalvevio.client.thin.model.notification.service;

public class ConfiguredChannelsStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.Map<com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured, com.zalvevio.client.thin.model.exceptions.ThinException> lastKnownChannelErrors;

    public ConfiguredChannelsStatus() {
    }

    public java.util.Map<com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured, com.zalvevio.client.thin.model.exceptions.ThinException> getLastKnownChannelErrors() {
        return lastKnownChannelErrors;
    }
}
