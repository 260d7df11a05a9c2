package com.zalvevio.server.managers.monitoring;

/**
 * Registered as "com.zalvevio.server:type=JobNodes" with no name key. Per-node beans share the type
 * but add a name key.
 */
public interface SlaveNodeMonitoringOverviewMXBean {
    public long getMaxSecondsSinceCommunicationFailed();

    public int getNumberOfJobNodes();

    public int getNumberOfFailedJobNodes();

}
