/*
 * Holds scheduling settings as a server configuration module: a maximum number of overtakes before
 * a reservation, how workflows are distributed, and two switches, one for parallel scheduling and
 * one for a temporary intermediate folder for workflows.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;

public class SchedulingConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reads 0 until set and accepts any int, including negative values.
     */
    private int maxNumberOfOvertakesBeforeReservation;
    /**
     * Null until set; the field does not start at WorkflowDistributionMode.getDefault(), so
     * reading null means that no mode was stored.
     */
    private WorkflowDistributionMode workflowDistributionMode;
    /**
     * Both switches read false until their setters are called.
     */
    private boolean disableParallelScheduling;
    private boolean useTempWorkflowIntermediateFolder;

    public SchedulingConfiguration() {
    }

    public int getMaxNumberOfOvertakesBeforeReservation() {
        return maxNumberOfOvertakesBeforeReservation;
    }

    public WorkflowDistributionMode getWorkflowDistributionMode() {
        return workflowDistributionMode;
    }

    public boolean isDisableParallelScheduling() {
        return disableParallelScheduling;
    }

    public boolean isUseTempWorkflowIntermediateFolder() {
        return useTempWorkflowIntermediateFolder;
    }

    public void setDisableParallelScheduling(boolean disableParallelScheduling) {
        this.disableParallelScheduling = disableParallelScheduling;
    }

    public void setMaxNumberOfOvertakesBeforeReservation(int maxNumberOfOvertakesBeforeReservation) {
        this.maxNumberOfOvertakesBeforeReservation = maxNumberOfOvertakesBeforeReservation;
    }

    public void setUseTempWorkflowIntermediateFolder(boolean useTempWorkflowIntermediateFolder) {
        this.useTempWorkflowIntermediateFolder = useTempWorkflowIntermediateFolder;
    }

    public void setWorkflowDistributionMode(WorkflowDistributionMode workflowDistributionMode) {
        this.workflowDistributionMode = workflowDistributionMode;
    }
}
