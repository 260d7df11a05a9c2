package com.zalvevio.api.base.workflow;

/**
 * Represents an {@link Workflow} with (optional) more parameter information
 *  
 */
public interface ParameterisedWorkflow extends WorkflowParametersRetrieval {
    public Workflow getWorkflow();
}
