package com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling;

public enum WorkflowDistributionMode {
    DISTRIBUTE_SUB_WORKFLOW, RUN_ON_SAME, DISTRIBUTE_ALGO;

    public static com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode getDefault() {
        return DISTRIBUTE_SUB_WORKFLOW;
    }
}
