/*
 * Callbacks for the start and end of a whole run and of each step inside it.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import java.util.List;

public interface WorkflowExecutionListener {
    void startExecution();

    void startExecute(WorkflowExecutionEvent e);

    void finishExecute(WorkflowExecutionEvent e);

    void finishedExecution(List<Throwable> externalExceptions);
}
