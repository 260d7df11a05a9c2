/*
 * Serializable snapshot pairing the server's main configuration with per-user status entries.
 */
package com.zalvevio.client.thin.model.admin;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;

import java.io.Serializable;

public class ServerStatus implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same ServerMainConfiguration type that ServerConfigurationModule.MAIN_SYSTEM creates.
     */
    private ServerMainConfiguration serverConfiguration;
    /**
     * Plain array, null until set; getter and setter pass the same array reference, so a caller
     * that changes an element changes this object's data.
     */
    private UserStatus[] usersSessionStatus;

    public ServerStatus() {
    }

    public ServerMainConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    public UserStatus[] getUsersSessionStatus() {
        return usersSessionStatus;
    }

    public void setServerConfiguration(ServerMainConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setUsersSessionStatus(UserStatus[] usersSessionStatus) {
        this.usersSessionStatus = usersSessionStatus;
    }
}
