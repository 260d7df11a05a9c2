/*
 * Runs a workflow element job on the thread that ThreadBasedExecutor supplies. It first wires the
 * job through the shared WorkflowWiring and this executor's element wiring, and only then hands
 * the job and its target element to the subclass's startJob.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

public abstract class ThreadBasedElementExecutor<V> extends ThreadBasedExecutor<WorkflowElementJob> {
	private final WorkflowWiring<V> wiring;

	private final WorkflowElementWiring<V> elementWiring;

	protected ThreadBasedElementExecutor(WorkflowWiring<V> wiring, WorkflowElementWiring<V> elementWiring) {
		this.wiring = wiring;
		this.elementWiring = elementWiring;
	}

	@Override
	protected final void innerExecute(WorkflowElementJob job) throws Exception {
		final WorkflowElement target = job.getTarget();
		try {
			final boolean wireOk = wiring.wire(job, elementWiring);
			// Failed wiring marks the job unsuccessful and stops it without recording a failure,
			// so getFailures is empty while wasSuccessful is false, and startJob is skipped.
			// ThreadBasedExecutor then stops the job a second time, which has no further effect.
			if (!wireOk) {
				job.setSuccessful(false);
				job.stop();
				return;
			}
		} catch (Exception e) {
			throw e;
		}
		// Exceptions from here or from wiring propagate to ThreadBasedExecutor, which records them
		// with addFailure and then stops the job.
		startJob(job, target);
	}

	/**
	 * Start the job.
	 * 
	 * @param job
	 *            job to execute
	 * @param target
	 *            target element
	 * @throws Exception
	 *             failed
	 */
	protected abstract void startJob(WorkflowElementJob job, WorkflowElement target) throws Exception;

}
