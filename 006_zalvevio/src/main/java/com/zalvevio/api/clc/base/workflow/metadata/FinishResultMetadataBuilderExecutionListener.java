/*
 * Workflow execution listener that calls finish on the given WorkflowResultMetadataBuilder when
 * execution ends. It ignores the throwables list, so finish also runs after failed executions.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;

import java.util.List;

public class FinishResultMetadataBuilderExecutionListener extends WorkflowExecutionAdapter {

    private final WorkflowResultMetadataBuilder builder;

    public FinishResultMetadataBuilderExecutionListener(WorkflowResultMetadataBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void finishedExecution(List<Throwable> throwables) {
        builder.finish();
    }

}
