/*
 * Contract for building a WorkflowHandler that delivers into the given output channel.
 */
package com.zalvevio.api.clc.base.workflow.create;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.workflow.WorkflowHandler;

public interface WorkflowCreateFacade
{
	WorkflowHandler createWorkflowHandler(Channel<?> outputChannel);
}
