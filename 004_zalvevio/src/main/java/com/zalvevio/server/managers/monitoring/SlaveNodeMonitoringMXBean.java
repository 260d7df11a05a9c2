/*
 * Attributes that each per-node JMX bean exposes: failure duration, failure flag, host and port.
 */
package com.zalvevio.server.managers.monitoring;

public interface SlaveNodeMonitoringMXBean {
    public long getSecondsSinceCommunicationFailed();

    public boolean isCommunicationFailed();

    public String getHostName();

    public String getPort();

}
