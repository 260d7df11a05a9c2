/*
 * Immutable event pairing a workflow job with the failures it reported; the list is exposed only
 * through an unmodifiable view.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;

public final class WorkflowExecutionEvent {

	private final WorkflowJob job;
	private final List<Throwable> failures;
	
	WorkflowExecutionEvent(WorkflowJob job) {
		// Events built without failures carry an empty list rather than null.
		this(job, CreateList.<Throwable>of());
	}
	
	WorkflowExecutionEvent(WorkflowJob job, List<Throwable> failures) {
		this.job = job;
		// A view, not a copy: later changes to the caller's list still show through getFailures.
		this.failures = Collections.unmodifiableList(failures);
	}
	
	public List<Throwable> getFailures() {
		return failures;
	}
	
	public WorkflowJob getJob() {
		return job;
	}
}
