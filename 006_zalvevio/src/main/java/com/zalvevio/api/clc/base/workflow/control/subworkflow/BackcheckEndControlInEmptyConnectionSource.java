package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

public class BackcheckEndControlInEmptyConnectionSource extends EndControlForBackcheckEmptyConnectionEndpoint implements EndControlInEmptyConnectionSource {

	public BackcheckEndControlInEmptyConnectionSource(SubWorkflowKey owner, ControlWorkflowOutputInfo info) {
		super(owner, info);
	}


	/**
	 * The assertion runs on every call, before the marker is returned. The marker is returned in
	 * place of a real channel key.
	 */
	@Override
	public String getOriginalToChannelClassKey() {
		// We can have a backcheck from inside an iteration when we must only 'run' the parents once,
		// but back-checking only the element that connects from 'outside' (unless we're backchecking
		// from inside to another iteration, but we assert against that)
		
		ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
		return OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
	}

}
