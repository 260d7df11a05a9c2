/*
 * Contract for one unit of workflow work: execute starts it, stop halts it, and callers poll
 * isDone or wait in awaitDone. Afterwards the success flag and the collected failures describe the
 * outcome, and dependsOn relates it to other jobs.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.workflow.WorkflowIdentifiable;

import java.util.List;

public interface WorkflowJob extends Identifiable, WorkflowIdentifiable {
    boolean isDone();
    boolean wasSuccessful();
    void setSuccessful(boolean successful);
    void awaitDone() throws InterruptedException;
    List<Throwable> getFailures();
    void execute();
    void stop();
    boolean dependsOn(WorkflowJob job);
    void addFailure(Throwable t);
    void setProcessId(String id);
    String getProcessId();
    void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener);
    void setActivity(Activity activity);
    Activity getActivity();
}
