/*
 * Adapter that overrides only finishedExecution. It ignores the throwables passed in, so the
 * handler's finish runs after failed executions as well as successful ones, and it runs once per
 * finishedExecution call.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;

import java.util.List;

/**
 * Finishes the given {@link WorkflowResultMetadataHandler} when the workflow execution has finished.
 */
public class FinishResultMetadataHandlerExecutionListener extends WorkflowExecutionAdapter {

    private final WorkflowResultMetadataHandler resultMetadataHandler;

    public FinishResultMetadataHandlerExecutionListener(WorkflowResultMetadataHandler workflowResultMetadataHandler) {
        this.resultMetadataHandler = workflowResultMetadataHandler;
    }

    @Override
    public void finishedExecution(List<Throwable> throwables) {
        resultMetadataHandler.finish();
    }

}
