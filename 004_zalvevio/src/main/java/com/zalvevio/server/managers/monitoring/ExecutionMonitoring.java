/*
 * Reports to JMX how many processes are queued for resources and how many are running. initialize
 * hands it the two lists, and each getter returns the current size of one list. Before initialize
 * both getters return 0.
 */
package com.zalvevio.server.managers.monitoring;

import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Monitors process execution.
 */
public class ExecutionMonitoring implements ExecutionMonitoringMXBean {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ExecutionMonitoring INSTANCE;
    // Either initialized or not
    private Optional<List<QueuedProcess>> waitingForResources = Optional.empty();
    /**
     * Stays empty until initialize is called.
     */
    private Optional<List<CLCServerProcessHolder>> currentlyProcessing = Optional.empty();

    private ExecutionMonitoring() {
    }

    public static ExecutionMonitoring getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ExecutionMonitoring();
        }

        return INSTANCE;
    }

    public void initialize(List<QueuedProcess> waitingForResources, List<CLCServerProcessHolder> currentlyProcessing) {
        // Keeps the given list objects, so later getter calls see their current sizes; Optional.of
        // rejects null with a NullPointerException.
        this.waitingForResources = Optional.of(waitingForResources);
        this.currentlyProcessing = Optional.of(currentlyProcessing);
    }

    @Override
    public int getWaitingForResources() {
        // Before initialize this reads an empty list and returns 0.
        return waitingForResources.orElse(Collections.emptyList()).size();
    }

    @Override
    public int getCurrentlyProcessing() {
        return currentlyProcessing.orElse(Collections.emptyList()).size();
    }
}
