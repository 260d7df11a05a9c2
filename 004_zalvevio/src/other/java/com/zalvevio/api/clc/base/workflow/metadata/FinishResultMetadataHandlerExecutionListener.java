/*
 * Calls finish on the given result metadata handler when workflow execution ends, even when the
 * reported exception list is not empty.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;

import java.util.List;

public class FinishResultMetadataHandlerExecutionListener extends WorkflowExecutionAdapter {

	/*
	 * Fields
	 */
	private final WorkflowResultMetadataHandler resultMetadataHandler;

	/*
	 * Constructor
	 */
	public FinishResultMetadataHandlerExecutionListener(WorkflowResultMetadataHandler resultMetadataHandler) {
		this.resultMetadataHandler = resultMetadataHandler;
	}

	/*
	 * Callbacks
	 */
	@Override
	public void finishedExecution(List<Throwable> exceptions) {
		// The exceptions are ignored, so the handler is finished after a failed run as well as
		// after a successful one.
		this.resultMetadataHandler.finish();
	}

}
