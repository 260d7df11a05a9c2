package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;

import java.util.Collection;

/**
 * Default implementation of an execution number source,
 * starting after the highest execution number among the workflow inputs.
 *
 */
public class ExecutionNumberCounter implements ExecutionNumberSource 
{
	private int nextNumber = 1;
	private final Workflow workflow;
	
	
	public ExecutionNumberCounter (WorkflowBean bean)
	{
		this(new BaseWorkflow(bean));
	}
	
	
	/**
	 * Creates a new number counter that avoids the execution numbers of the workflow inputs.
	 * 
	 * @param workflow the workflow that the numbers should be unique for.
	 */
	public ExecutionNumberCounter (Workflow workflow)
	{
		this.workflow = workflow;
		// Numbering starts one above the highest input number, so inputs numbered 3 and 7 give 8
		// first. With no inputs numbering starts at 1. Only workflow inputs are scanned.
		for (WorkflowElement input : (Collection<WorkflowElement>) this.workflow.getWorkflowInputs())
		{
			int executionNumber = WorkflowElementUniqueIdUtils.getExecutionNumber(input.getUniqueId());
			if (executionNumber >= this.nextNumber)
			{
				this.nextNumber = executionNumber + 1;
			}
		}
	}


	@Override
	public int nextNumber() 
	{
		int result = nextNumber;
		// Returns the current value and then advances it, so consecutive calls give 8, 9, 10.
		++nextNumber;
		return result;
	}
}
