package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

public abstract class ThreadBasedElementExecutor<V> extends ThreadBasedExecutor<WorkflowElementJob>
{

	private final WorkflowWiring<V> wiring;
	private final WorkflowElementWiring<V> elementWiring;

	/**
	 * Creates a new thread-based executor.
	 * @param wiring        the wiring used to connect jobs before they are started
	 * @param elementWiring the element wiring passed on to {@code wiring}
	 */
	protected ThreadBasedElementExecutor(WorkflowWiring<V> wiring, WorkflowElementWiring<V> elementWiring)
	{
		this.wiring = wiring;
		this.elementWiring = elementWiring;
	}

	@Override
	protected final void innerExecute(WorkflowElementJob job) throws Exception
	{
		WorkflowElement target = job.getTarget();
		// Wiring must succeed before the job starts. If it fails, the job is marked unsuccessful
		// and stopped, and startJob is never called.
		boolean wired = this.wiring.wire(job, this.elementWiring);
		if (!wired)
		{
			job.setSuccessful(false);
			job.stop();
			return;
		}
		startJob(job, target);
	}

	protected abstract void startJob(WorkflowElementJob job, WorkflowElement target) throws Exception;

}
