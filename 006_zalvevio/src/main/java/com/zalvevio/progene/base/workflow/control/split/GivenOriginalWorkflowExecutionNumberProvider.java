/*
 * Issues execution numbers for new workflow inputs and outputs that continue after the highest
 * numbers the original workflow already uses. The constructor reads the execution number from each
 * input's and each output's unique id and keeps two separate counters. Each issue call returns the
 * current counter and then advances it by one. For example, inputs numbered 1 and 3 make the next
 * input number 4 and then 5; the gap at 2 is not filled. With no inputs or no outputs, the
 * matching counter starts at 1.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;

import java.util.Collection;

public class GivenOriginalWorkflowExecutionNumberProvider implements ExecutionNumberProvider {
	
	private int nextInputElementExecutionNumber = 1;
	private int nextOutputElementExecutionNumber = 1;
	
	private final Workflow originalWorkflow;
	
	/**
	 * Wraps the bean in a BaseWorkflow and delegates, so both constructors scan the workflow the
	 * same way.
	 */
	public GivenOriginalWorkflowExecutionNumberProvider( WorkflowBean originalWorkflow ) {
		this( new BaseWorkflow( originalWorkflow ) );
	}

	public GivenOriginalWorkflowExecutionNumberProvider( Workflow originalWorkflow ) {
		this.originalWorkflow = originalWorkflow;
		{
			Collection<? extends WorkflowElement> inputs = this.originalWorkflow.getWorkflowInputs();
			for( WorkflowElement input : inputs ) {
				String uniqueId = input.getUniqueId();
				int curExecutionNumber = WorkflowElementUniqueIdUtils.getExecutionNumber( uniqueId );
				// The >= test keeps the counter one above the largest number seen; a number
				// already below the counter leaves it unchanged.
				if( curExecutionNumber >= nextInputElementExecutionNumber ) {
					nextInputElementExecutionNumber = curExecutionNumber + 1;
				}
			}
		}
		{
			Collection<? extends WorkflowElement> outputs = this.originalWorkflow.getWorkflowOutputs();
			for( WorkflowElement output : outputs ) {
				String uniqueId = output.getUniqueId();
				int curExecutionNumber = WorkflowElementUniqueIdUtils.getExecutionNumber( uniqueId );
				if( curExecutionNumber >= nextOutputElementExecutionNumber ) {
					nextOutputElementExecutionNumber = curExecutionNumber + 1;
				}
			}
		}
	}

	@Override
	public int issueNewInputElementExecutionNumber() {
		// The returned value is read before the increment, so each call yields a number one higher
		// than the call before.
		int newExecutionNumber = nextInputElementExecutionNumber;
		nextInputElementExecutionNumber += 1;
		return newExecutionNumber;
	}

	@Override
	public int issueNewOutputElementExecutionNumber() {
		int newExecutionNumber = nextOutputElementExecutionNumber;
		nextOutputElementExecutionNumber += 1;
		return newExecutionNumber;
	}

}
