/*
 * Pairs one fixed Workflow with a WorkflowParametersRetrieval, so callers get both the workflow
 * and each element's parameters from one object.
 */
package com.zalvevio.api.base.workflow;

public class DefaultParameterisedWorkflow implements ParameterisedWorkflow {

	private final Workflow workflow;
	private final WorkflowParametersRetrieval retrieval;
	
	public DefaultParameterisedWorkflow(Workflow workflow, WorkflowParametersRetrieval retrieval)
	{
		this.workflow = workflow;
		this.retrieval = retrieval;
	}
	
	@Override
	public Workflow getWorkflow() 
	{
		return workflow;
	}

	@Override
	public Object getParameters(WorkflowElement element) 
	{
		// Each call asks the retrieval again rather than storing results.
		return retrieval.getParameters(element);
	}

}
