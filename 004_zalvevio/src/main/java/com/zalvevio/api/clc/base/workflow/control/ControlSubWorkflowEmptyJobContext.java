/*
 * Passed to ControlWorkflowJobContext.onEmptyJob; unlike the full sub-workflow job context, it
 * carries only the result metadata source.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;

public interface ControlSubWorkflowEmptyJobContext<T> {

	public WorkflowResultConstantMetadataSource getResultMetadataSourceForThis();
	
}
