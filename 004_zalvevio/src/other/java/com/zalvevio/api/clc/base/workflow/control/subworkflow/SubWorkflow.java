/*
 * Pairs a sub-workflow key with its workflow. size delegates to the workflow, and toString lists
 * the key followed by the element names, so a key K over elements A and B prints as "K (A; B; )".
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public class SubWorkflow
{
	private final SubWorkflowKey key;
	private final Workflow workflow;

	public SubWorkflow(SubWorkflowKey key, Workflow workflow)
	{
		this.key = key;
		this.workflow = workflow;
	}

	public SubWorkflowKey getKey()
	{
		return key;
	}

	public Workflow getWorkflow()
	{
		return workflow;
	}

	public boolean isEmpty()
	{
		return false;
	}

	public int size()
	{
		return workflow.size();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		Collection<WorkflowElement> elements = workflow.getWorkflowElements();
		sb.append(" (");
		// Each name is followed by "; ", including the last one, so the text before ")" ends with
		// a separator.
		for (WorkflowElement element : elements)
		{
			sb.append(element.getName()).append("; ");
		}
		sb.append(")");
		return sb.toString();
	}
}
