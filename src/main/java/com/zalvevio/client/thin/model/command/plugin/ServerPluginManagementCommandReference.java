/*
 * A ServerCommandReference subtype with no added fields that also implements GWT's IsSerializable
 * directly; only its class tells it apart.
 */
package com.zalvevio.client.thin.model.command.plugin;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class ServerPluginManagementCommandReference extends ServerCommandReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ServerPluginManagementCommandReference() {
    }
}
