/*
 * Supplies the input list for a workflow element, preferring values configured for that element
 * and otherwise falling back to the general input data.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public abstract class AbstractWorkflowInputProvider<T> implements WorkflowInputProvider<T>
{
	@Override
	public final List<T> getWorkflowInputForElement(WorkflowElement target)
	{
		List<T> inputs = getConfiguredValuesFor(target);
		// A null or empty configured list counts as "not configured"; the method is final so
		// subclasses cannot change this precedence.
		if (Null.isEmpty(inputs))
		{
			return getDataFromInput();
		}
		else
		{
			return inputs;
		}
	}

	protected abstract List<T> getDataFromInput();

	protected abstract List<T> getConfiguredValuesFor(WorkflowElement target);
}
