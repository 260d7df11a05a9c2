/*
 * Output info of type COLLECT; any two COLLECT infos count as equivalent, because the same-type
 * check always returns true.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class CollectControlWorkflowOutputInfo extends ControlWorkflowOutputInfo {

	public CollectControlWorkflowOutputInfo() {
		super(OutputOperationType.COLLECT);
	}

	@Override
	protected boolean isEquivalentToWhenSameType(ControlWorkflowOutputInfo other) {
		return true;
	}
}
