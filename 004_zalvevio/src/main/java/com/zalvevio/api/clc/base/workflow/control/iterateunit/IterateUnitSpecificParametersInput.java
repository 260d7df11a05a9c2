/*
 * Read-only bundle of a workflow, top-down grouping definitions and an algo parameters accessor.
 * The splitter facade takes it to compute per-unit parameters and metadata column values.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

import java.util.Collection;
import java.util.List;

public interface IterateUnitSpecificParametersInput
{

	public Workflow getSimpleWorkflow();

	public List<Collection<IterateUnitGroupingDefinition>> getTopDownGroupingDefinitions();

	public AlgoParametersAccessor getAlgoParametersAccessor();

}
