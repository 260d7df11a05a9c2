/*
 * Holds one level of a sub-workflow tree: the sub-workflows at that level plus the child levels
 * below it, both kept as the collections passed in, without copying.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import java.util.Collection;

/**
 * Represents the tree of sub-workflow that is a level deeper.
 */
public class SubWorkflowLevel
{
	private final Collection<SubWorkflow> subWorkflows;
	private final Collection<SubWorkflowLevel> children;

	public SubWorkflowLevel(Collection<SubWorkflow> subWorkflows, Collection<SubWorkflowLevel> children)
	{
		this.subWorkflows = subWorkflows;
		this.children = children;
	}

	public Collection<SubWorkflow> getSubWorkflows()
	{
		return subWorkflows;
	}

	public Collection<SubWorkflowLevel> getChildren()
	{
		return children;
	}

}
