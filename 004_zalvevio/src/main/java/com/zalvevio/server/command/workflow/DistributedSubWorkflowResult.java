package com.zalvevio.server.command.workflow;

import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;

/**
 * The result of a distributed subworkflow execution.
 */
class DistributedSubWorkflowResult {
    private final String executionId;
    private final WorkflowCommandOutput commandOutput;

    /**
     * Pairs a subworkflow's output with the id of the execution that produced it. Both values are
     * stored as given.
     */
    public DistributedSubWorkflowResult(String executionId, WorkflowCommandOutput commandOutput) {
        this.executionId = executionId;
        this.commandOutput = commandOutput;
    }

    /**
     * The execution id where this was generated.
     */
    public String getExecutionId() {
        return executionId;
    }

    /**
     * The actual subworkflow output.
     */
    public WorkflowCommandOutput getCommandOutput() {
        return commandOutput;
    }
}
