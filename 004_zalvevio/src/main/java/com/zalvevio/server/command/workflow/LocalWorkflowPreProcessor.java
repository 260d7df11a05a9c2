package com.zalvevio.server.command.workflow;

import com.zalvevio.server.command.localaddon.LocalCommandAddOn;

/**
 * A {@link LocalCommandAddOn} that pre-processes a workflow process
 * during local workflow execution.
 */
public interface LocalWorkflowPreProcessor extends LocalCommandAddOn {

    /**
     * Pre-process the given workflow process.
     * @param workflowProcess workflow process passed to the pre-processing command
     */
    void preProcess(WorkflowProcess workflowProcess);
}
