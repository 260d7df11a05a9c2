/*
 * Value object carrying the three inputs for computing iterate-unit-specific parameters: a
 * workflow, grouping definitions ordered top-down, and an algo parameters accessor. Arguments are
 * stored as given, without copies or null checks, so getters can return null and later changes to
 * the passed list show through.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

import java.util.Collection;
import java.util.List;

public class DefaultIterateUnitSpecificParametersInput implements IterateUnitSpecificParametersInput
{
	private final Workflow simpleWorkflow;
	/**
	 * Outer list order is kept exactly as the caller supplied it, and the caller still shares this
	 * list.
	 */
	private final List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions;
	private final AlgoParametersAccessor algoParametersAccessor;

	public DefaultIterateUnitSpecificParametersInput(Workflow simpleWorkflow, List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions, AlgoParametersAccessor algoParametersAccessor)
	{
		this.simpleWorkflow = simpleWorkflow;
		this.topDownGroupingDefinitions = topDownGroupingDefinitions;
		this.algoParametersAccessor = algoParametersAccessor;
	}

	@Override
	public Workflow getSimpleWorkflow()
	{
		return simpleWorkflow;
	}

	@Override
	public List<Collection<IterateUnitGroupingDefinition>> getTopDownGroupingDefinitions()
	{
		return topDownGroupingDefinitions;
	}

	@Override
	public AlgoParametersAccessor getAlgoParametersAccessor()
	{
		return algoParametersAccessor;
	}
}
