/*
 * Supplies the data each element job works on; input actions read from the input provider, and all
 * other elements use data passed in by the caller.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.List;

public class WorkflowExecutionProcessHandler {

	private final WorkflowInputProvider<?> inputProvider;
	
	public WorkflowExecutionProcessHandler(WorkflowInputProvider<?> inputProvider) {
		this.inputProvider = inputProvider;
	}
	
	/**
	 * Hook that returns the input unchanged; subclasses may override it to alter a job's input.
	 */
	protected <T> Collection<T> handleInput(Collection<T> input, WorkflowElementJob job) {
		return input;
	}

	@SuppressWarnings("unchecked")
	protected <T> List<T> getInputData(WorkflowElement targetElement, WorkflowElementJob job, Source<List<T>> dataForTargetElement) {
		// Only elements that are both input and input actions take data from the provider; the
		// supplier is then never called.
		if (targetElement.isInput() && WorkflowBaseTool.isInputAction(targetElement)) {
			// Unchecked because the provider's element type is a wildcard; the caller's T must
			// match it.
			return (List<T>) inputProvider.getWorkflowInputForElement(targetElement);
		}
		
		return dataForTargetElement.get();
	}
}
