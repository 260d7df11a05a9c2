package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.input.ControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;

import java.util.List;

/**
 * Lookups go by equals on the element, so pass the top workflow's own element instance, not a copy
 * from the subworkflow.
 */
public interface ControlWorkflowInputProvider<T> extends WorkflowInputProvider<T> {
	
	
	/**
	 * Uses equals so make sure you use the same element of the workflow when mapping to the subworkflow
	 */
	public List<ControlSubWorkflowInput<T>> getDetailedWorkflowInputForElement(WorkflowElement elementOnTopWorkflow);

}
