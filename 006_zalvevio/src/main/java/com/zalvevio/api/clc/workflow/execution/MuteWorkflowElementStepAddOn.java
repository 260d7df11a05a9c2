package com.zalvevio.api.clc.workflow.execution;

/**
 * Instances are collected through MuteWorkflowElementStepRegistry.register.
 */
public interface MuteWorkflowElementStepAddOn {
	/**
	 * Determines if the workflow element should be muted.
	 * 
	 * @param input
	 *            The workflow element and its connections to be checked for
	 *            muting.
	 * @return If the workflow element should be muted.
	 */
	boolean isMuteElementStep(MuteWorkflowElementInput input);
}
