/*
 * Base state for workflow jobs: a done flag paired with a one-shot latch, a failure list, a
 * success flag, listeners, an activity, a process id and a class key. stop marks completion: it
 * sets the flag and releases every thread blocked in awaitDone. Failures can be added at any time
 * but can only be read after stop, because getFailures rejects unfinished jobs.
 * notifyFinishedExecution reads them too, so it must also run after stop. The notify methods call
 * the registered listeners in registration order.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractWorkflowJob implements WorkflowJob {
	private final AtomicBoolean done = new AtomicBoolean(false);
	/**
	 * Count of one: the first stop releases the waiters, and later stops leave the count at zero
	 * and change nothing.
	 */
	private final CountDownLatch doneLatch = new CountDownLatch(1);

	private final List<Throwable> failures = CreateList.of();
	/**
	 * Class key used until a subclass calls setClassKey.
	 */
	private String id = "workflowjob";

	private boolean successful = true;
	private String processId = "";

	private final List<WorkflowExecutionListener> workflowExecutionListeners = CreateList.of();
	private Activity activity;

	private final String uniqueId;

	protected AbstractWorkflowJob() {
		// A random UUID per instance, so two jobs with the same class key still have distinct
		// unique ids.
		uniqueId = UUID.randomUUID().toString();
	}

	@Override
	public final void addWorkflowExecutionListener(WorkflowExecutionListener listener) {
		workflowExecutionListeners.add(listener);
	}

	public final String getUniqueId() {
		return uniqueId;
	}

	@Override
	public final Activity getActivity() {
		return activity;
	}

	@Override
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	protected final void notifyStartExecution() {
		for (final WorkflowExecutionListener workflowExecutionListener : workflowExecutionListeners) {
			workflowExecutionListener.startExecution();
		}
	}

	protected final void notifyFinishedExecution() {
		for (final WorkflowExecutionListener workflowExecutionListener : workflowExecutionListeners) {
			// getFailures throws IllegalStateException while the job is not done, so calling this
			// before stop fails at the first listener.
			workflowExecutionListener.finishedExecution(getFailures());
		}
	}

	protected final void notifyStartExecution(WorkflowJob workflowJob) {
		for (final WorkflowExecutionListener workflowExecutionListener : workflowExecutionListeners) {
			workflowExecutionListener.startExecute(new WorkflowExecutionEvent(workflowJob));
		}
	}

	protected final void notifyFinishedExecution(WorkflowJob workflowJob, List<Throwable> failures) {
		for (final WorkflowExecutionListener workflowExecutionListener : workflowExecutionListeners) {
			workflowExecutionListener.finishExecute(new WorkflowExecutionEvent(workflowJob, failures));
		}
	}

	@Override
	public final void addFailure(Throwable e) {
		// Recording a failure also clears the success flag; a later setSuccessful(true) does not
		// remove the failure, so wasSuccessful stays false.
		failures.add(e);
		successful = false;
	}

	@Override
	public final void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	@Override
	public final boolean wasSuccessful() {
		// Reports success only when the flag is set and no failures are recorded; unlike
		// getFailures, it does not require the job to be done.
		try {
			if (!successful) {
				return false;
			}
			// failures should always be empty if successful == true, however, just in case...
			try {
				return failures.isEmpty();
			} catch (IllegalStateException e) {
				throw e;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public final boolean isDone() {
		return done.get();
	}

	/**
	 * By default no job is a predecessor, so WorkflowDependencyHandler gives such a job an empty
	 * predecessor list.
	 */
	@Override
	public boolean dependsOn(WorkflowJob job) {
		return false;
	}

	@Override
	public final void awaitDone() throws InterruptedException {
		// Blocks until stop has been called at least once, and returns at once if it already has
		// been.
		doneLatch.await();
	}

	@Override
	public final List<Throwable> getFailures() {
		checkDone();
		// Read-only view over the live list, so failures added later still show through it.
		return Collections.unmodifiableList(failures);
	}

	@Override
	public final String getClassKey() {
		return id;
	}

	protected final void setClassKey(String id) {
		this.id = id;
	}

	@Override
	public void stop() {
		// The flag is set before the latch is released, so a thread woken from awaitDone sees
		// isDone as true and can read the failures.
		done.set(true);
		doneLatch.countDown();
	}

	private void checkDone() {
		try {
			// Guard behind getFailures; the message includes the job's toString to identify it.
			if (!done.get()) {
				throw new IllegalStateException("Job not done yet " + this);
			}
		} catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public String getProcessId() {
		return processId;
	}

	@Override
	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
