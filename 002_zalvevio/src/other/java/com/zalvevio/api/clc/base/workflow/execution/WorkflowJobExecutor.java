package com.zalvevio.api.clc.base.workflow.execution;

/**
 * Runs the work of one workflow job of type T.
 */
public interface WorkflowJobExecutor <T extends WorkflowJob> {

  void execute(T workflowJob);

}
