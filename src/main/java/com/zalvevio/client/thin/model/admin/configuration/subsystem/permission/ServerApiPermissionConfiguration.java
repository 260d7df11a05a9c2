package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of the server API: for each protected command or sub-configuration, the groups
 * granted access to it. What no entry names is not protected.
 */
public class ServerApiPermissionConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<GrantedGroups> grantedGroups = new ArrayList<>();

    public ServerApiPermissionConfiguration() {
    }

    public List<GrantedGroups> getGrantedGroups() {
        return grantedGroups;
    }

    public void setGrantedGroups(List<GrantedGroups> grantedGroups) {
        this.grantedGroups = grantedGroups;
    }
}
