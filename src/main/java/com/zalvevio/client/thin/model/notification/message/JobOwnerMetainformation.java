package com.zalvevio.client.thin.model.notification.message;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class JobOwnerMetainformation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private String username;
    private Object displayName;
    private Object emailAddress;

    public JobOwnerMetainformation() {
    }

    public JobOwnerMetainformation(String username, Object displayName, Object emailAddress) {
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }
}
