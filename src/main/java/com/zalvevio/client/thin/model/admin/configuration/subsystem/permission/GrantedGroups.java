package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GrantedGroups implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public GrantedGroups() {
    }
}
