package com.zalvevio.server.managers.monitoring;

/**
 * MBean for process execution monitoring.
 */
public interface ExecutionMonitoringMXBean {
    /**
     * Number of jobs that are waiting for resources before they can start running on the server.
     * 
     * @return the number of jobs waiting for resources.
     */
    public int getWaitingForResources();

    /**
     * Number of processes currently being executed on the server.
     * 
     * @return the number of processes being executed.
     */
    public int getCurrentlyProcessing();
}
