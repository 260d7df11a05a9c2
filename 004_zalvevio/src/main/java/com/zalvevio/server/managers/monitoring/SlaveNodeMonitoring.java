/*
 * Per-node JMX bean that exposes the node's host and port, whether communication with it has
 * failed, and for how many seconds. The manager sets the failure flag, and setNode swaps in
 * updated node data.
 */
package com.zalvevio.server.managers.monitoring;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;

public class SlaveNodeMonitoring implements SlaveNodeMonitoringMXBean {
    /**
     * Set only when the flag goes from false to true, so it marks when the current failure began.
     */
    private long communicationFailedTimeStamp;
    private boolean communicationFailed = false;
    private Node node;

    public SlaveNodeMonitoring(Node node) {
        this.node = node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public long getSecondsSinceCommunicationFailed() {
        long seconds = 0;
        if (this.communicationFailed) {
            // Example: 2500 ms since the failure began gives 2.5, which rounds to 3 seconds; it
            // returns 0 while there is no failure.
            seconds = Math.round((System.currentTimeMillis() - this.communicationFailedTimeStamp) / 1000.0);
        }
        return seconds;
    }

    @Override
    public boolean isCommunicationFailed() {
        return communicationFailed;
    }

    public void setCommunicationFailed(boolean communicationFailed) {
        // Repeated true reports keep the original start time, and a false report keeps the old
        // timestamp unused until the next failure.
        if (communicationFailed && !this.communicationFailed) {
            this.communicationFailedTimeStamp = System.currentTimeMillis();
        }
        this.communicationFailed = communicationFailed;
    }

    @Override
    public String getHostName() {
        return node.getServiceHost();
    }

    @Override
    public String getPort() {
        return node.getServicePort();
    }

    @Override
    public String toString() {
        return "SlaveNodeMonitoring [communicationFailedTimeStamp=" + communicationFailedTimeStamp + ", communicationFailed=" + communicationFailed + ", node=" + node + "]";
    }
}
