/*
 * Describes one node of a cluster: its GUID, display name, service host and port, job and
 * processor limits, and the list of command ids it supports, with a flag kept beside that list. It
 * is a plain bean for GWT RPC and Java serialization. The one-argument constructor fills only the
 * GUID and leaves every other field at its default: null strings, zero limits, an empty list and a
 * false flag.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    /**
     * Both limits are ints that read 0 until set, and no check here keeps them positive.
     */
    private int maxConcurrentJobsOnNode;
    private int maxProcessorCount;
    private String nodeGuid;
    private String serviceHost;
    /**
     * Kept as a String, not an int, so it is stored exactly as given and is not checked to be a
     * number.
     */
    private String servicePort;
    /**
     * Starts as an empty list. getSupportedCommandIds returns it live, and both setters store the
     * caller's list reference without copying it.
     */
    private List<String> supportedCommandIds = new ArrayList<>();
    /**
     * Stored apart from the list: setting it neither clears nor fills supportedCommandIds, and it
     * reads false until set.
     */
    private boolean supportedCommandIdsEnabled;

    public Node() {
    }

    public Node(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMaxConcurrentJobsOnNode() {
        return maxConcurrentJobsOnNode;
    }

    public int getMaxProcessorCount() {
        return maxProcessorCount;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public String getServicePort() {
        return servicePort;
    }

    public List<String> getSupportedCommandIds() {
        return supportedCommandIds;
    }

    public boolean isSupportedCommandIdsEnabled() {
        return supportedCommandIdsEnabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMaxConcurrentJobsOnNode(int maxConcurrentJobsOnNode) {
        this.maxConcurrentJobsOnNode = maxConcurrentJobsOnNode;
    }

    public void setMaxProcessorCount(int maxProcessorCount) {
        this.maxProcessorCount = maxProcessorCount;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    public void setServicePort(String servicePort) {
        this.servicePort = servicePort;
    }

    /**
     * For an ArrayList argument, Java overload resolution picks this more specific method; it
     * assigns the field the same way as the List overload below.
     */
    public void setSupportedCommandIds(ArrayList<String> supportedCommandIds) {
        this.supportedCommandIds = supportedCommandIds;
    }

    public void setSupportedCommandIds(List<String> supportedCommandIds) {
        this.supportedCommandIds = supportedCommandIds;
    }

    public void setSupportedCommandIdsEnabled(boolean supportedCommandIdsEnabled) {
        this.supportedCommandIdsEnabled = supportedCommandIdsEnabled;
    }
}
