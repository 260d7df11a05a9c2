/*
 * Order constants for the left-side add-ons' getOrder values.
 */
package com.zalvevio.api.clc.workflow.guide.dialogaddon;

public class WorkflowGuideDialogLeftSideAddOnOrders {
	
	public static final int BXP_MIGRATE = 0;
	
}
