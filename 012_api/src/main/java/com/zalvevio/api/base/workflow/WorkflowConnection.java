/*
 * Describes a link from a source to a target workflow element, with its input and output handlers,
 * workflow-level input or output flags, a copy operation and an optional priority.
 */
package com.zalvevio.api.base.workflow;

public interface WorkflowConnection {
	
	public int PRIORITY_NOT_SET = Integer.MAX_VALUE;
	
	public WorkflowElement getSource();

	public WorkflowElement getTarget();
	
	public WorkflowHandler getInputReference();
	
	public WorkflowHandler getOutputReference();
	
	public boolean isWorkflowInput();
	
	public boolean isWorkflowOutput();
	
	public WorkflowConnection createCopy();
	
	/**
	 * @return the priority of this connection, or PRIORITY_NOT_SET
	 */
	public int getPriority();
	
}
