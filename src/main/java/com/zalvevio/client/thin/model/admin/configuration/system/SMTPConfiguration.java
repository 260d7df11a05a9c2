/*
 * Outgoing mail settings: the server, the sender address and optional credentials, serializable
 * for Java and GWT RPC. userName and password are stored even when useAuthentication is false,
 * because the class itself does not link the flag to them.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SMTPConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String outGoingSMTPServer;
    /**
     * The password is a plain String field, so it is included whenever the object is serialized.
     */
    private String password;
    private String senderEmailAddress;
    private String userName;
    /**
     * Defaults to false for a new instance, while both credential strings start null.
     */
    private boolean useAuthentication;

    public SMTPConfiguration() {
    }

    public String getOutGoingSMTPServer() {
        return outGoingSMTPServer;
    }

    public String getPassword() {
        return password;
    }

    public String getSenderEmailAddress() {
        return senderEmailAddress;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public void setOutGoingSMTPServer(String outGoingSMTPServer) {
        this.outGoingSMTPServer = outGoingSMTPServer;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSenderEmailAddress(String senderEmailAddress) {
        this.senderEmailAddress = senderEmailAddress;
    }

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
