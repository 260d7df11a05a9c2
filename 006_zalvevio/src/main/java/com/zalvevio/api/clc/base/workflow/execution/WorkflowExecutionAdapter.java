/*
 * Gives empty bodies for startExecution, startExecute, finishExecute and finishedExecution so
 * listeners override only the callbacks they need.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import java.util.List;

public abstract class WorkflowExecutionAdapter implements WorkflowExecutionListener {
	
	@Override
	public void startExecution() {
		
	}

	@Override
	public void startExecute(WorkflowExecutionEvent workflowEvent) {
		
	}
	
	@Override
	public void finishExecute(WorkflowExecutionEvent workflowEvent) {
		
	}
	
	@Override
	public void finishedExecution(List<Throwable> failures) {
		
	}
}
