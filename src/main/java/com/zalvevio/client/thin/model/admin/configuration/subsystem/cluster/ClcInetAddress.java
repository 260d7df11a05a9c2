/*
 * Describes one network address of a cluster host as a flat record that GWT RPC and Java
 * serialization can carry: its address type, canonical host name, textual address and three flags.
 * The fields are filled only through setters, and nothing keeps them consistent with each other.
 * For example, a record may be flagged both loopback and link-local at once, or give an IPV4 type
 * next to an address string in another form.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ClcInetAddress implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setAddressType is called, which is different from holding the UNKNOWN constant.
     */
    private ClcInetAddress.Type addressType;
    private String canonicalHostName;
    private String hostAddress;
    /**
     * All three flags read false until their setters are called.
     */
    private boolean anyLocalAddress;
    private boolean linkLocalAddress;
    private boolean loopbackAddress;

    public ClcInetAddress() {
    }

    public ClcInetAddress.Type getAddressType() {
        return addressType;
    }

    public String getCanonicalHostName() {
        return canonicalHostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public boolean isAnyLocalAddress() {
        return anyLocalAddress;
    }

    public boolean isLinkLocalAddress() {
        return linkLocalAddress;
    }

    public boolean isLoopbackAddress() {
        return loopbackAddress;
    }

    public void setAddressType(ClcInetAddress.Type addressType) {
        this.addressType = addressType;
    }

    public void setAnyLocalAddress(boolean anyLocalAddress) {
        this.anyLocalAddress = anyLocalAddress;
    }

    public void setCanonicalHostName(String canonicalHostName) {
        this.canonicalHostName = canonicalHostName;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setLinkLocalAddress(boolean linkLocalAddress) {
        this.linkLocalAddress = linkLocalAddress;
    }

    public void setLoopbackAddress(boolean loopbackAddress) {
        this.loopbackAddress = loopbackAddress;
    }

    public enum Type {
        IPV4, IPV6, UNKNOWN;
    }
}
