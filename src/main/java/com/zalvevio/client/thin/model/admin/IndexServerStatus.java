/*
 * Serializable status of one index server: its host, URL and a text description, plus local and
 * pingOk flags, each set on its own by the caller.
 */
package com.zalvevio.client.thin.model.admin;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class IndexServerStatus implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String remoteHost;
    private String remoteUrl;
    private String statusDescription;
    /**
     * Both flags start false, so a new instance reads as not local and not pinged until set;
     * nothing here ties local to the host or URL values.
     */
    private boolean local;
    private boolean pingOk;

    public IndexServerStatus() {
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isPingOk() {
        return pingOk;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setPingOk(boolean pingOk) {
        this.pingOk = pingOk;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }
}
