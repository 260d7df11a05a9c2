/*
 * A subworkflow with no workflow, standing for a control element alone. It reports size 0 and is
 * always empty, and asking it for its workflow throws UnsupportedOperationException.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Only control subworkflows can be empty.
 */
public class EmptySubWorkflow extends SubWorkflow {
	
	private final WorkflowElement controlElement;

	public EmptySubWorkflow(SubWorkflowKey key, WorkflowElement controlNode) {
		// The superclass receives null as its workflow; getWorkflow is overridden to throw rather
		// than expose it.
		super(key, null);
		this.controlElement = controlNode;
	}
	
	
	public WorkflowElement getControlElement() {
		return controlElement;
	}
	
	
	@Override
	public Workflow getWorkflow() {
		throw new UnsupportedOperationException("Empty workflows don't have workflows");
	}
	
	
	@Override
	public int size() {
		return 0;
	}
	
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	
	@Override
	public String toString() {
		// This dereferences controlElement, so a null control node makes toString throw.
		return getKey() + " (empty) (for " + controlElement.getName() + ")";
	}
		
}
