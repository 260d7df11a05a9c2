package com.zalvevio.client.thin.model.admin;

public class IndexServerStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String remoteHost;
    private java.lang.String statusDescription;
    private boolean local;
    private boolean pingOk;
    private java.lang.String remoteUrl;

    public IndexServerStatus() {
    }

    public java.lang.String getRemoteHost() {
        return remoteHost;
    }

    public java.lang.String getStatusDescription() {
        return statusDescription;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isPingOk() {
        return pingOk;
    }

    public void setLocal(boolean arg0) {
        this.local = arg0;
    }

    public void setPingOk(boolean arg0) {
        this.pingOk = arg0;
    }

    public void setRemoteHost(java.lang.String arg0) {
        this.remoteHost = arg0;
    }

    public void setRemoteUrl(java.lang.String arg0) {
        this.remoteUrl = arg0;
    }

    public void setStatusDescription(java.lang.String arg0) {
        this.statusDescription = arg0;
    }
}
