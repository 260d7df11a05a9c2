package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * It's not entirely clear if this is the correct mapping notion, but it seems consistent.
 */
public class BackcheckEndControlConnectionTarget extends EndControlForBackcheckEmptyConnectionEndpoint implements EndControlAsConnectionTarget {
	
	/**
	 * Backcheck end-control endpoint used as the target of a connection. It adds nothing beyond
	 * its super class.
	 */
	public BackcheckEndControlConnectionTarget(SubWorkflowKey owner, ControlWorkflowOutputInfo info) {
		super(owner, info);
	}
	
}
