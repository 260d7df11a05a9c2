/*
 * Adds the objects an output channel produced, information on its forwarding, and a subset of
 * those references.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerAlgoChannelOutput extends ServerAlgoChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ordered list that starts empty; the setter stores the given list without copying.
     */
    private List<ClcUrlParameter> channelOutputObjectReferences = new ArrayList<>();
    /**
     * Starts null until set.
     */
    private ServerAlgoChannelOutputInfo outputInfo;
    /**
     * A HashSet of ClcUrlParameter, and ClcUrlParameter does not override equals or hashCode.
     * Membership therefore goes by object identity: two separate parameters with the same clcUrl
     * count as two entries.
     */
    private Set<ClcUrlParameter> persistedAndNonDirtySubset = new HashSet<>();

    public ServerAlgoChannelOutput() {
    }

    public List<ClcUrlParameter> getChannelOutputObjectReferences() {
        return channelOutputObjectReferences;
    }

    public ServerAlgoChannelOutputInfo getOutputInfo() {
        return outputInfo;
    }

    public Set<ClcUrlParameter> getPersistedAndNonDirtySubset() {
        return persistedAndNonDirtySubset;
    }

    public void setChannelOutputObjectReferences(List<ClcUrlParameter> channelOutputObjectReferences) {
        this.channelOutputObjectReferences = channelOutputObjectReferences;
    }

    public void setOutputInfo(ServerAlgoChannelOutputInfo outputInfo) {
        this.outputInfo = outputInfo;
    }

    public void setPersistedAndNonDirtySubset(Set<ClcUrlParameter> persistedAndNonDirtySubset) {
        this.persistedAndNonDirtySubset = persistedAndNonDirtySubset;
    }
}
