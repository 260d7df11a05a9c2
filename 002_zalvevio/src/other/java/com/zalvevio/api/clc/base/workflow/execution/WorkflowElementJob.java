/*
 * A job bound to one workflow element and the connections that feed into it. Its class key is the
 * element's unique id, and execute hands the job to the executor given at construction. dependsOn
 * decides predecessors by comparing the sources of incoming connections with another element job's
 * target, which is what WorkflowDependencyHandler uses to build its graph.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Iterator;

/**
 * A job to execute one workflow element.
 * 
 */
public final class WorkflowElementJob extends AbstractWorkflowJob {
	private final WorkflowJobExecutor<WorkflowElementJob> jobExecutor;
	private final WorkflowElement target;
	/**
	 * Incoming connections; the constructor has checked that they all share one target.
	 */
	private final Collection<WorkflowConnection> inConnections;

	/**
	 * Constructs a {@code WorkflowElementJob}.
	 */
	public WorkflowElementJob(Collection<WorkflowConnection> inConnections,
			WorkflowJobExecutor<WorkflowElementJob> jobExecutor, WorkflowElement target) {
		checkForSameTarget(inConnections);
		this.target = target;
		this.inConnections = inConnections;
		this.jobExecutor = jobExecutor;
		// The class key comes from the target, so it has to be set after the target is assigned.
		setClassKey(this.target.getUniqueId());
	}

	/**
	 * Compares each connection's target with the first connection's target using equals; an empty
	 * collection passes, and a null collection fails with a NullPointerException.
	 */
	private void checkForSameTarget(Collection<WorkflowConnection> connections) {
		final Iterator<WorkflowConnection> iterator = connections.iterator();
		if (iterator.hasNext()) {
			final WorkflowElement target = iterator.next().getTarget();
			while (iterator.hasNext()) {
				final WorkflowConnection connection = iterator.next();
				try {
					if (!connection.getTarget().equals(target)) {
						throw new IllegalArgumentException("All connections must have the same target");
					}
				} catch (IllegalArgumentException e) {
					throw e;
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
		// With ThreadBasedExecutor this returns at once; completion is signalled later through
		// stop and awaitDone.
		jobExecutor.execute(this);
	}

	@Override
	public boolean dependsOn(WorkflowJob job) {
		try {
			// For example, a connection from element X to this job's target makes this job depend
			// on the job whose target is X. Jobs that are not element jobs, including null, never
			// count as predecessors.
			if (job instanceof WorkflowElementJob) {
				return IterableTools.satisfyAny(inConnections, isJobAPredecessor(job));
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return false;
	}

	private Predicate<WorkflowConnection> isJobAPredecessor(final WorkflowJob job) {
		return new Predicate<WorkflowConnection>() {

			@Override
			public boolean isSatisfiedBy(WorkflowConnection workflowConnection) {
				// The cast is only reached through dependsOn, after its instanceof check.
				final WorkflowElementJob workflowElementJob = (WorkflowElementJob) job;
				return workflowElementJob != null && workflowElementJob.getTarget().equals(workflowConnection.getSource());
			}
		};
	}
}
