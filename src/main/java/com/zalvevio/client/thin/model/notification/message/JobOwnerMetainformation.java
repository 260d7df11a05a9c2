/*
 * Describes the owner of a job by username, display name and e-mail address;
 * ICommandOutputDestiller returns one alongside the message it builds.
 */
package com.zalvevio.client.thin.model.notification.message;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class JobOwnerMetainformation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private String emailAddress;
    private String username;

    public JobOwnerMetainformation() {
    }

    /**
     * The arguments come in the order username, display name, e-mail, which is not the field
     * declaration order. Because all three are strings, swapping two of them still compiles.
     */
    public JobOwnerMetainformation(String username, String displayName, String emailAddress) {
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
