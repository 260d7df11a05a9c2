/*
 * Fallback facade that can create nothing: its shared NULL_INSTANCE answers every
 * createWorkflowHandler call with an UnsupportedOperationException saying the right facade could
 * not be instantiated.
 */
package com.zalvevio.api.clc.base.workflow.create;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.workflow.WorkflowHandler;

public class NullWorkflowCreateFacade implements WorkflowCreateFacade
{
	public static final WorkflowCreateFacade NULL_INSTANCE = new NullWorkflowCreateFacade();

	@Override
	public WorkflowHandler createWorkflowHandler(Channel<?> outputChannel)
	{
		throw unsupported();
	}

	private UnsupportedOperationException unsupported()
	{
		return new UnsupportedOperationException("Unsupported - failed to instantiate right facade");
	}
}
