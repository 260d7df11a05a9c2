package com.zalvevio.client.thin.model.admin.configuration.subsystem.users;

public class UserMetainformation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String displayName;
    private java.lang.Object emailAddress;

    public UserMetainformation() {
    }

    public java.lang.String getDisplayName() {
        return displayName;
    }

    public java.lang.Object getEmailAddress() {
        return emailAddress;
    }

    public void setDisplayName(java.lang.String arg0) {
        this.displayName = arg0;
    }
}
