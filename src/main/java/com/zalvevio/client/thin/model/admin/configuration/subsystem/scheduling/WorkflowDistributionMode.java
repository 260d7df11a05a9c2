/*
 * Lists the three ways workflows can be distributed, with DISTRIBUTE_SUB_WORKFLOW as the default.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling;

public enum WorkflowDistributionMode {
    DISTRIBUTE_SUB_WORKFLOW, RUN_ON_SAME, DISTRIBUTE_ALGO;

    public static WorkflowDistributionMode getDefault() {
        return DISTRIBUTE_SUB_WORKFLOW;
    }
}
