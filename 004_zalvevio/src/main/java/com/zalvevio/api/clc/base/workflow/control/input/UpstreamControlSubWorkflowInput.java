/*
 * Sub-workflow input that exposes an execution id and a workflow alongside its value.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

import com.zalvevio.api.base.workflow.Workflow;

public interface UpstreamControlSubWorkflowInput<T> extends ControlSubWorkflowInput<T>
{

	public String getExecutionId();

	public Workflow getWorkflow();

}
