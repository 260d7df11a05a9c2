/*
 * Carries a job and its failures to listeners for per-job start and finish notifications. Start
 * events get a new empty list. The failures are exposed through a read-only view that still
 * reflects later changes to the list passed in. The constructors are package-private, so only code
 * in this package creates events.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;

public final class WorkflowExecutionEvent {
    private final WorkflowJob job;

    private final List<Throwable> failures;

    WorkflowExecutionEvent(WorkflowJob job) {
        this(job, CreateList.<Throwable> of());
    }

    WorkflowExecutionEvent(WorkflowJob job, List<Throwable> failures) {
        this.job = job;
        this.failures = Collections.unmodifiableList(failures);
    }

    public List<Throwable> getFailures() {
        return failures;
    }

    public WorkflowJob getJob() {
        return job;
    }
}
