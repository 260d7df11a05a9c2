package com.zalvevio.client.thin.model.notification.plugin;

public interface ICommandOutputDestiller {

    DestilledCommandOutput getDestilledOutput();

    boolean hasExceptions();
}
