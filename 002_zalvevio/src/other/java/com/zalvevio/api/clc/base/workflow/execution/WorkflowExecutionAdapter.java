/*
 * Gives empty bodies for all four listener callbacks, so a listener overrides only what it needs,
 * as DeleteIntermediateOnSuccess does with finishedExecution.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import java.util.List;

public abstract class WorkflowExecutionAdapter implements WorkflowExecutionListener {

    @Override
    public void startExecution() {
    }

    @Override
    public void startExecute(WorkflowExecutionEvent event) {
    }

    @Override
    public void finishExecute(WorkflowExecutionEvent event) {
    }

    @Override
    public void finishedExecution(List<Throwable> failures) {
    }
}
