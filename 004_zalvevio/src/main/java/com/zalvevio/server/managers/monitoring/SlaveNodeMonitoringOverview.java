/*
 * Sums up all per-node monitors for JMX by reading the manager's shared holder map live. It
 * reports the node count, how many nodes show failed communication, and the longest current
 * failure in seconds.
 */
package com.zalvevio.server.managers.monitoring;

import com.zalvevio.server.managers.monitoring.SlaveNodeMonitorManager.SlaveNodeMonitoringHolder;

import java.util.Map;

public class SlaveNodeMonitoringOverview implements SlaveNodeMonitoringOverviewMXBean {
    private final Map<String, SlaveNodeMonitoringHolder> holders;

    public SlaveNodeMonitoringOverview(Map<String, SlaveNodeMonitoringHolder> holders) {
        this.holders = holders;
    }

    @Override
    public long getMaxSecondsSinceCommunicationFailed() {
        // Starting at 0 means the result is 0 when the map is empty or no node has failed.
        long maxSeconds = 0;
        for (SlaveNodeMonitoringHolder holder : this.holders.values()) {
            maxSeconds = Math.max(maxSeconds, holder.getSlaveNodeMonitoring().getSecondsSinceCommunicationFailed());
        }
        return maxSeconds;
    }

    @Override
    public int getNumberOfJobNodes() {
        return this.holders.size();
    }

    @Override
    public int getNumberOfFailedJobNodes() {
        int failedCount = 0;
        // A node counts only while its failure flag is set.
        for (SlaveNodeMonitoringHolder holder : this.holders.values()) {
            if (holder.getSlaveNodeMonitoring().isCommunicationFailed()) {
                failedCount++;
            }
        }
        return failedCount;
    }
}
