/*
 * Runs one workflow element as a job once the jobs for the sources of its incoming connections
 * have run. The constructor requires every incoming connection to share one target and keys the
 * job by the target element's unique id. execute and stop synchronize on the same lock, so a stop
 * arriving before execution marks the job done, while one arriving after forwards to the executor.
 * dependsOn links jobs through connections: this job depends on another element job whose target
 * is the source of any of its incoming connections.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Iterator;

public final class WorkflowElementJob extends AbstractWorkflowJob {

	/**
	 * Runs this job when it is executed and is asked to stop it if a stop arrives after execution
	 * began.
	 */
	private final WorkflowJobExecutor<WorkflowElementJob> jobExecutor;
	private final WorkflowElement target;
	/**
	 * Every connection here must point at one element; an empty collection is accepted and then no
	 * job is a predecessor.
	 */
	private final Collection<WorkflowConnection> inConnections;
	
	/**
	 * Guards jobExecuting together with the executor calls in execute and stop so the two never
	 * interleave.
	 */
	private final Object jobExecutorLock = new Object();
    private volatile boolean jobExecuting = false;

	public WorkflowElementJob(Collection<WorkflowConnection> inConnections, WorkflowJobExecutor<WorkflowElementJob> jobExecutor, WorkflowElement target) {
		// Checked before any field is set, so a mismatch fails construction.
		checkForSameTarget(inConnections);
		
		this.target = target;
		this.inConnections = inConnections;
		this.jobExecutor = jobExecutor;
		setClassKey(this.target.getUniqueId());
	}
	
	/**
	 * Compares each connection's target with the first one's; zero or one connection always
	 * passes.
	 */
	private void checkForSameTarget(Collection<WorkflowConnection> inConnections) {
		Iterator<WorkflowConnection> iterator = inConnections.iterator();
		if (iterator.hasNext()) {
			WorkflowElement first = iterator.next().getTarget();
			while (iterator.hasNext()) {
				if (!iterator.next().getTarget().equals(first)) {
					throw new IllegalArgumentException("All connections must have the same target");
				}
			}
		}
	}

	public Collection<WorkflowConnection> getConnections() {
		return inConnections;
	}
	
	public WorkflowElement getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return "Job for " + target;
	}

	@Override
	public void execute() {
		// The flag is set before handing off, so a stop waiting on the lock forwards to the
		// executor instead of marking the job done.
		synchronized (jobExecutorLock) {
            jobExecuting = true;
			jobExecutor.execute(this);
		}
	}
	
	@Override
	public boolean dependsOn(WorkflowJob possiblePredecessorJob) {
		if (possiblePredecessorJob instanceof WorkflowElementJob) {
			// Only element jobs can be predecessors; any other job type yields false.
			return IterableTools.satisfyAny(this.inConnections, isJobAPredecessor(possiblePredecessorJob));
		}
		return false;
	}
	
	private Predicate<WorkflowConnection> isJobAPredecessor(final WorkflowJob job) {
		return new Predicate<WorkflowConnection>() {
			@Override
			public boolean isSatisfiedBy(WorkflowConnection t) {
				WorkflowElementJob p = (WorkflowElementJob) job;
				// For example, for connections X→T and Y→T, a job whose target is Y is a
				// predecessor of this job.
				return p != null && p.getTarget().equals(t.getSource());
			}
			
		};
	}
	
	@Override
	public void stop() {
		synchronized (jobExecutorLock) {
	        if (jobExecuting) {
			    jobExecutor.stop();
	        } else {
	            setDone();
	        }
		}
	}
}
