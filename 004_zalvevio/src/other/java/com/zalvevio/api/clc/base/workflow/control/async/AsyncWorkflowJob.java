/*
 * Wraps another SimpleWorkflowJob so that execute returns at once while the wrapped job's execute
 * runs on a dedicated thread created in the constructor. Listeners, failures and cancellation are
 * delegated straight to the wrapped job. Each wrapper can be executed only once, and isStarted and
 * isCompleted are read from that thread's state.
 */
package com.zalvevio.api.clc.base.workflow.control.async;

import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJobListener;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncWorkflowJob implements SimpleWorkflowJob
{

	private final SimpleWorkflowJob underlying;

	private final ExecuteRunnable runnable = new ExecuteRunnable();

	/**
	 * Shared by all instances so thread names are distinct: the first wrapper gets
	 * AsyncWorkflowJob-1, the second AsyncWorkflowJob-2.
	 */
	private static final AtomicInteger THREAD_NAME_SEQUENCE = new AtomicInteger(0);

	private final Thread thread;

	public AsyncWorkflowJob(final SimpleWorkflowJob underlying)
	{
		super();
		this.underlying = underlying;
		final int sequenceNumber = THREAD_NAME_SEQUENCE.incrementAndGet();
		this.thread = new Thread(this.runnable, "AsyncWorkflowJob-" + sequenceNumber);
	}

	@Override
	public void addListener(SimpleWorkflowJobListener listener)
	{
		this.underlying.addListener(listener);
	}

	@Override
	public Collection<Throwable> getFailures()
	{
		return this.underlying.getFailures();
	}

	@Override
	public void execute()
	{
		// A second call throws here, because a thread counts as started from the moment it leaves
		// the NEW state, even after it has terminated.
		if (this.isStarted())
		{
			throw new IllegalStateException("The job " + this.underlying + " has already been started");
		}
		this.thread.start();
	}

	@Override
	public void cancel()
	{
		this.underlying.cancel();
	}

	public boolean isStarted()
	{
		final Thread.State state = this.thread.getState();
		return Thread.State.NEW != state;
	}

	public boolean isCompleted()
	{
		final Thread.State state = this.thread.getState();
		return Thread.State.TERMINATED == state;
	}

	private class ExecuteRunnable implements Runnable
	{

		@Override
		public void run()
		{
			AsyncWorkflowJob.this.underlying.execute();
		}

	}

}
