/*
 * Mutable holder of a user's display name and email address, serializable by both Java
 * serialization and GWT RPC, with both fields null until their setters are called.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.users;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class UserMetainformation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are stored exactly as given; nothing here checks their format.
     */
    private String displayName;
    private String emailAddress;

    public UserMetainformation() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
