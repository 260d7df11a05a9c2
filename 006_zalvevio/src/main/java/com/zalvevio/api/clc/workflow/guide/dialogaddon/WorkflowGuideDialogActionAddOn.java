package com.zalvevio.api.clc.workflow.guide.dialogaddon;

/**
 * Registered in WorkflowGuideDialogAddOnRegistry; each call binds a new action to one input.
 */
public interface WorkflowGuideDialogActionAddOn {
	
	/**
	 * Create an action that computes menu items and possibly a tooltip based
	 * on the given selection of executable.
	 * 
	 */
	WorkflowGuideDialogAction instantiate(
			WorkflowGuideDialogActionInput input);
	
}
