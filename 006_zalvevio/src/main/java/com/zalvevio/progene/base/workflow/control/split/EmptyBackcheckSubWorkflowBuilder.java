/*
 * Prepares the pieces of an empty backcheck sub-workflow for one owner key. The constructor
 * creates an end-control source and an end-control target that share a single output-info object,
 * so both sides of the end control refer to the same collected output. The finished sub-workflow
 * carries only the owner; the source and target are obtained separately through the getters.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.control.CollectControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptyBackcheckSubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

class EmptyBackcheckSubWorkflowBuilder {

	private final SubWorkflowKey owner;
	private final BackcheckEndControlInEmptyConnectionSource endControlSource;
	private final BackcheckEndControlConnectionTarget endControlTarget;

	public EmptyBackcheckSubWorkflowBuilder(SubWorkflowKey owner) {
		this.owner = owner;
		// A single info instance is passed to both the source and the target below, so the two
		// share it instead of each getting its own.
		ControlWorkflowOutputInfo info = new CollectControlWorkflowOutputInfo();
		endControlSource = new BackcheckEndControlInEmptyConnectionSource( owner, info );
		endControlTarget = new BackcheckEndControlConnectionTarget( owner, info );
	}

	public SubWorkflowKey getOwner() {
		return owner;
	}
	
	public BackcheckEndControlInEmptyConnectionSource getEndControlSource() {
		return endControlSource;
	}

	public BackcheckEndControlConnectionTarget getEndControlTarget() {
		return endControlTarget;
	}
	
	/**
	 * Builds a new sub-workflow from the owner alone on each call; neither the source nor the
	 * target is passed into it.
	 */
	public EmptyBackcheckSubWorkflow finish() {
		return new EmptyBackcheckSubWorkflow( owner );
	}

}
