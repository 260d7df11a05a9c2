package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

public class ClcInetAddress implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcInetAddress.Type addressType;
    private boolean anyLocalAddress;
    private java.lang.String canonicalHostName;
    private java.lang.String hostAddress;
    private boolean linkLocalAddress;
    private boolean loopbackAddress;

    public ClcInetAddress() {
    }

    public void setAddressType(com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcInetAddress.Type arg0) {
        this.addressType = arg0;
    }

    public void setAnyLocalAddress(boolean arg0) {
        this.anyLocalAddress = arg0;
    }

    public void setCanonicalHostName(java.lang.String arg0) {
        this.canonicalHostName = arg0;
    }

    public void setHostAddress(java.lang.String arg0) {
        this.hostAddress = arg0;
    }

    public void setLinkLocalAddress(boolean arg0) {
        this.linkLocalAddress = arg0;
    }

    public void setLoopbackAddress(boolean arg0) {
        this.loopbackAddress = arg0;
    }

    public enum Type {
        IPV4, IPV6, UNKNOWN;
    }
}
