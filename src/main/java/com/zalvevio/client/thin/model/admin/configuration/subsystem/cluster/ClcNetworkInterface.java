package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

public class ClcNetworkInterface implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String displayName;
    private java.util.List<com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcInetAddress> inetAddresses;
    private java.lang.String name;

    public ClcNetworkInterface() {
    }

    public void setDisplayName(java.lang.String arg0) {
        this.displayName = arg0;
    }

    public void setInetAddresses(java.util.List<com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcInetAddress> arg0) {
        this.inetAddresses = arg0;
    }

    public void setName(java.lang.String arg0) {
        this.name = arg0;
    }
}
