package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

public class GrantedGroups implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public GrantedGroups() {
    }
}
