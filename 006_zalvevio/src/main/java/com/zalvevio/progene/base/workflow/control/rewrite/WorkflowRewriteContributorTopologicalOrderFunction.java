/*
 * Supplies the ordering edges for a topological sort of rewrite contributors. Each contributor
 * names classes it must come after or before, and those classes are resolved against the fixed
 * collection given at construction.
 */
package com.zalvevio.progene.base.workflow.control.rewrite;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.util.toposort.TopologicalOrderFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class WorkflowRewriteContributorTopologicalOrderFunction implements TopologicalOrderFunction<WorkflowRewriteContributor>
{
	/**
	 * Candidate pool for resolving class constraints; contributors outside it are never returned
	 * as neighbours.
	 */
	private final Collection<WorkflowRewriteContributor> unordered;
	
	public WorkflowRewriteContributorTopologicalOrderFunction(Collection<WorkflowRewriteContributor> unordered)
	{
		this.unordered = unordered;
	}
	@Override
	public Collection<? extends WorkflowRewriteContributor> getPredecessors(WorkflowRewriteContributor o)
	{
		Collection<Class<? extends WorkflowRewriteContributor>> mustBeAfter = o.getMustBeAfter();
		return getInstances(mustBeAfter);
	}
	@Override
	public Collection<? extends WorkflowRewriteContributor> getSuccessors(WorkflowRewriteContributor o)
	{
		Collection<Class<? extends WorkflowRewriteContributor>> mustBeBefore = o.getMustBeBefore();
		return getInstances(mustBeBefore);
	}
	
	/**
	 * Returns every pooled contributor that is an instance of any listed class, subclasses
	 * included, in the pool's iteration order. The break keeps each contributor to at most one
	 * entry, and an empty class list returns an empty set without scanning.
	 */
	private Collection<? extends WorkflowRewriteContributor> getInstances(Collection<Class<? extends WorkflowRewriteContributor>> classes) {
		if (classes.isEmpty()) {
			return Collections.emptySet();
		}
		Collection<WorkflowRewriteContributor> result = new ArrayList<WorkflowRewriteContributor>();
		for (WorkflowRewriteContributor contributor : this.unordered) {
			for (Class<? extends WorkflowRewriteContributor> clazz : classes) {
				if (clazz.isInstance(contributor)) {
					result.add(contributor);
					break;
				}
			}
		}
		return result;
	}
}
