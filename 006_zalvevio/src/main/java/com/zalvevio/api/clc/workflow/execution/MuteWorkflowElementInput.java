/*
 * Pairs a workflow element with its connections, the input that muting add-ons inspect.
 */
package com.zalvevio.api.clc.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public interface MuteWorkflowElementInput {
	WorkflowElement getElement();

	Collection<? extends WorkflowConnection> getConnections();
}
