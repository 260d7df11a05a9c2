package com.zalvevio.api.clc.base.workflow.execution;

/**
 * Common interface for workflow steps to be executed for a single workflow run.
 */
public interface WorkflowJobExecutor<T extends WorkflowJob> {

    /**
     * Executes the given job.
     */
    public void execute(T job);
    
    public void stop();
    
}
