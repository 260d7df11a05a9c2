package com.zalvevio.client.thin.model.admin.configuration.system;

public class SMTPConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String outGoingSMTPServer;
    private java.lang.String password;
    private java.lang.String senderEmailAddress;
    private java.lang.String userName;
    private boolean useAuthentication;

    public SMTPConfiguration() {
    }

    public java.lang.String getOutGoingSMTPServer() {
        return outGoingSMTPServer;
    }

    public java.lang.String getPassword() {
        return password;
    }

    public java.lang.String getSenderEmailAddress() {
        return senderEmailAddress;
    }

    public java.lang.String getUserName() {
        return userName;
    }

    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public void setOutGoingSMTPServer(java.lang.String arg0) {
        this.outGoingSMTPServer = arg0;
    }

    public void setPassword(java.lang.String arg0) {
        this.password = arg0;
    }

    public void setSenderEmailAddress(java.lang.String arg0) {
        this.senderEmailAddress = arg0;
    }

    public void setUseAuthentication(boolean arg0) {
        this.useAuthentication = arg0;
    }

    public void setUserName(java.lang.String arg0) {
        this.userName = arg0;
    }
}
