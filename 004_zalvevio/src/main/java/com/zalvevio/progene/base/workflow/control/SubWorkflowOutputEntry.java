package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Represents a connection from a (subworkflow) output to the corresponding input of the control node in the workflow.
 */
abstract class SubWorkflowOutputEntry extends InputIndexEntry {
	private final SubWorkflow subWorkflow;

	public SubWorkflowOutputEntry(SubWorkflow subWorkflow, Integer index) {
		super(index);
		this.subWorkflow = subWorkflow;
	}

	public SubWorkflow getSubWorkflow() {
		return subWorkflow;
	}

	public abstract ControlWorkflowOutputInfo getOutputInfo();

	public abstract boolean isEndControl();

	/**
	 * Abstract so every output entry gives a readable description. equals and hashCode stay
	 * identity-based, as in InputIndexEntry.
	 */
	public abstract String toString();
}
