package com.zalvevio.client.thin.model.notification.message;

public class JobOwnerMetainformation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.lang.String username;
    private java.lang.Object displayName;
    private java.lang.Object emailAddress;

    public JobOwnerMetainformation() {
    }

    public JobOwnerMetainformation(java.lang.String username, java.lang.Object displayName, java.lang.Object emailAddress) {
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }
}
