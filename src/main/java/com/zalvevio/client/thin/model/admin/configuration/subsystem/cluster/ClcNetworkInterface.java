/*
 * Groups a network interface's name and display name with the list of its ClcInetAddress records,
 * so a whole interface passes as one object through GWT RPC or Java serialization.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClcNetworkInterface implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    /**
     * Starts empty rather than null. getInetAddresses hands out this same list, so callers add
     * addresses to it directly, and setInetAddresses swaps in the caller's list without copying
     * it.
     */
    private List<ClcInetAddress> inetAddresses = new ArrayList<>();
    private String name;

    public ClcNetworkInterface() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<ClcInetAddress> getInetAddresses() {
        return inetAddresses;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setInetAddresses(List<ClcInetAddress> inetAddresses) {
        this.inetAddresses = inetAddresses;
    }

    public void setName(String name) {
        this.name = name;
    }
}
