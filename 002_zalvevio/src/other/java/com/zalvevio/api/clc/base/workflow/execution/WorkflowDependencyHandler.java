/*
 * Builds a predecessor map and a descendant map from a fixed set of jobs by asking each job
 * whether it depends on every job, so construction makes n squared dependsOn calls. Every input
 * job becomes a predecessor key, possibly with an empty list; only jobs that something depends on
 * get a descendant entry. For example, if B depends on A, predecessors become A: [], B: [A] and
 * descendants become A: [B]. addToDependencies later splices a new job in after an existing one
 * and updates both maps in place.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A class for handling dependency between workflow elements.
 * 
 */
public final class WorkflowDependencyHandler {
	/**
	 * Keys are all known jobs; each value lists the jobs that key depends on.
	 */
	private final Map<WorkflowJob, List<WorkflowJob>> predecessors = CreateMap.of();

	/**
	 * Inverse of predecessors: each value lists the jobs that depend on the key.
	 */
	private final Map<WorkflowJob, List<WorkflowJob>> descendants = CreateMap.of();

	public WorkflowDependencyHandler(Collection<WorkflowJob> inputJobs) {
		initDependencies(inputJobs);
	}

	private void initDependencies(Collection<WorkflowJob> inputJobs) {
		for (final WorkflowJob job : inputJobs) {
			// The job is also tested against itself, so it lists itself if its dependsOn says so.
			final List<WorkflowJob> jobPredecessors = filterDependencies(inputJobs, job);
			addToMap(predecessors, job, jobPredecessors);

			// One list is reused for every predecessor; addToMap copies its elements, so no map
			// value shares it.
			final List<WorkflowJob> singletonWorkflowJobList = CreateList.of(job);
			for (WorkflowJob predecessor : jobPredecessors) {
				addToMap(descendants, predecessor, singletonWorkflowJobList);
			}
		}
	}

	public <T extends WorkflowJob> T findJobFor(final WorkflowElement target) {
		@SuppressWarnings("unchecked")
		final T findFirst = (T) IterableTools.filter(predecessors.keySet(), new Filter<WorkflowJob>() {
			@Override
			public boolean doesInclude(WorkflowJob elem) {
				// Compares each known job's class key with the target element's class key.
				return elem.getClassKey().equals(target.getClassKey());
			}
		});
		return findFirst;
	}

	/**
	 * Appends to the existing list, or to a new one, so a job listed twice in the input gets its
	 * entries twice.
	 */
	private void addToMap(Map<WorkflowJob, List<WorkflowJob>> map, WorkflowJob job, List<? extends WorkflowJob> list) {
		List<WorkflowJob> workflowJobs = map.get(job);
		if (workflowJobs == null) {
			workflowJobs = CreateList.of();
		}
		workflowJobs.addAll(list);
		map.put(job, workflowJobs);
	}

	public Map<WorkflowJob, List<WorkflowJob>> getDependencyGraph() {
		// Only the map is read-only; the lists inside are the live ones that addToDependencies
		// still changes.
		return Collections.unmodifiableMap(predecessors);
	}

	private List<WorkflowJob> filterDependencies(final Collection<WorkflowJob> all, final WorkflowJob workflowElementJob) {
		return IterableTools.getFilteredList(all, new Filter<WorkflowJob>() {
			@Override
			public boolean doesInclude(WorkflowJob other) {
				return other != null && workflowElementJob.dependsOn(other);
			}
		});
	}

	/**
	 * Unknown jobs get a fresh empty list; known jobs get the live list itself.
	 */
	public Collection<WorkflowJob> getPredecessorJobs(WorkflowJob job) {
		return predecessors.containsKey(job) ? predecessors.get(job) : CreateList.<WorkflowJob> of();
	}

	public Collection<WorkflowJob> getDescendantJobs(WorkflowJob job) {
		return descendants.containsKey(job) ? descendants.get(job) : CreateList.<WorkflowJob> of();
	}

	/**
	 * Inserts newTarget after existingTarget. Each job that depended on existingTarget now also
	 * depends on newTarget, and newTarget depends on existingTarget. For example, with C: [A],
	 * calling this with A and N gives C: [A, N] and N: [A], and adds N to A's descendants.
	 */
	public void addToDependencies(WorkflowElementJob existingTarget, WorkflowElementJob newTarget) {

		for (Map.Entry<WorkflowJob, List<WorkflowJob>> jobDependencies : predecessors.entrySet()) {
			List<WorkflowJob> toTargets = jobDependencies.getValue();
			if (toTargets.contains(existingTarget)) {
				toTargets.add(newTarget);
			}
		}
		addToMap(predecessors, newTarget, CreateList.<WorkflowJob> of(existingTarget));
		addToMap(descendants, existingTarget, CreateList.<WorkflowJob> of(newTarget));

	}
}
