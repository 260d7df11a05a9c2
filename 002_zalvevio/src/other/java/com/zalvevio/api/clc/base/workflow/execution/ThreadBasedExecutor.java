package com.zalvevio.api.clc.base.workflow.execution;

public abstract class ThreadBasedExecutor<T extends WorkflowJob> implements WorkflowJobExecutor<T> {
	@Override
	public final void execute(final T job) {
		// Each job runs on a new thread and execute returns at once. Any Throwable is recorded as
		// a failure, and the job is always stopped.
		final Thread t = new Thread("Workflow Executor " + job.getProcessId()) {
			@Override
			public void run() {

				try {
					innerExecute(job);
				} catch (Throwable e) {
					job.addFailure(e);
				} finally {
					job.stop();
				}
			}
		};
		t.start();
	}

	/**
	 * Perform the actual execution.
	 * 
	 * @param job
	 *            to execute
	 * @throws Exception
	 *             if execution failed
	 */
	protected abstract void innerExecute(T job) throws Exception;
}
