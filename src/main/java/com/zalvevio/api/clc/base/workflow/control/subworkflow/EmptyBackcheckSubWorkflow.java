package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.Workflow;

/**
 * The empty sub-workflow that a backcheck control part ends in. Unlike EmptySubWorkflow it has no
 * control element of its own.
 */
public class EmptyBackcheckSubWorkflow extends SubWorkflow {

	public EmptyBackcheckSubWorkflow(SubWorkflowKey key) {
		super(key, null);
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
		return getKey() + " (empty backcheck)";
	}
}
