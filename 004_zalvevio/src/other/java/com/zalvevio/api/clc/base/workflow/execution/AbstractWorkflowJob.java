/*
 * Base for workflow jobs, tracking completion, failures, success and listeners. Completion is
 * one-way: stop sets the done flag and releases the latch, which unblocks awaitDone. getFailures
 * may only be called after stop, so subclasses must stop the job before calling
 * notifyFinishedExecution(), which reads the failures. Listeners are notified in the order they
 * were added.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractWorkflowJob implements WorkflowJob
{
	private final AtomicBoolean done = new AtomicBoolean(false);
	/**
	 * The latch starts at one, so a single stop call releases every thread waiting in awaitDone.
	 */
	private final CountDownLatch doneLatch = new CountDownLatch(1);
	private final List<Throwable> failures = CreateList.of();
	private String id = "workflowjob";
	/**
	 * Success also needs an empty failure list, so calling setSuccessful(true) after addFailure
	 * still leaves wasSuccessful false.
	 */
	private boolean successful = true;
	private String processId = "";
	private final List<WorkflowExecutionListener> workflowExecutionListeners = CreateList.of();
	private Activity activity;


	protected AbstractWorkflowJob()
	{
	}

	/**
	 * Random per-instance id, independent of the class key, which defaults to "workflowjob".
	 */
	private final String uniqueId = UUID.randomUUID().toString();

	/**
	 * @param l listener to add.
	 */
	@Override
	public final void addWorkflowExecutionListener(final WorkflowExecutionListener l)
	{
		workflowExecutionListeners.add(l);
	}

	/**
	 * @return the unique id of this job
	 */
	@Override
	public final String getUniqueId()
	{
		return uniqueId;
	}

	@Override
	public final Activity getActivity()
	{
		return activity;
	}

	@Override
	public final void setActivity(final Activity a)
	{
		this.activity = a;
	}

	protected final void notifyStartExecution()
	{
		for (final WorkflowExecutionListener l : workflowExecutionListeners)
		{
			l.startExecution();
		}
	}

	/**
	 * Goes through getFailures, so calling this before stop throws IllegalStateException for the
	 * first listener.
	 */
	protected final void notifyFinishedExecution()
	{
		for (final WorkflowExecutionListener l : workflowExecutionListeners)
		{
			l.finishedExecution(getFailures());
		}
	}

	protected final void notifyStartExecution(final WorkflowJob target)
	{
		for (final WorkflowExecutionListener l : workflowExecutionListeners)
		{
			l.startExecute(new WorkflowExecutionEvent(target));
		}
	}

	protected final void notifyFinishedExecution(final WorkflowJob target, final List<Throwable> failures2)
	{
		for (final WorkflowExecutionListener l : workflowExecutionListeners)
		{
			l.finishExecute(new WorkflowExecutionEvent(target, failures2));
		}
	}

	@Override
	public final void addFailure(final Throwable failure)
	{
		failures.add(failure);
		successful = false;
	}

	@Override
	public final void setSuccessful(final boolean success)
	{
		this.successful = success;
	}

	@Override
	public final boolean wasSuccessful()
	{
		return successful && failures.isEmpty();
	}

	@Override
	public final boolean isDone()
	{
		return done.get();
	}

	@Override
	public boolean dependsOn(final WorkflowJob source)
	{
		// Sensible default: no
		return false;
	}

	@Override
	public final void awaitDone() throws InterruptedException
	{
		doneLatch.await();
	}

	@Override
	public final List<Throwable> getFailures()
	{
		// Throws IllegalStateException until stop has run; the returned list cannot be modified by
		// callers.
		checkDone();
		return Collections.unmodifiableList(failures);
	}

	/**
	 * Returns the live, modifiable list without the done check, for use while the job is still
	 * running.
	 */
	protected List<Throwable> getFailuresNoCheck()
	{
		return failures;
	}

	@Override
	public final String getClassKey()
	{
		return id;
	}

	protected final void setClassKey(final String id)
	{
		this.id = id;
	}

	@Override
	public void stop()
	{
		done.set(true);
		doneLatch.countDown();
	}

	private void checkDone()
	{
		if (!done.get())
		{
			throw new IllegalStateException("Job not done yet " + this);
		}
	}

	@Override
	public String getProcessId()
	{
		return this.processId;
	}

	@Override
	public void setProcessId(String processId)
	{
		this.processId = processId;
	}
}
