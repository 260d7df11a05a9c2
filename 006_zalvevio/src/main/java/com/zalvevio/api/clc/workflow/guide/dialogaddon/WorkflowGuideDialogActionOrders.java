/*
 * Order constants for the dialog actions' getOrder, which also sets their preferred menu location.
 */
package com.zalvevio.api.clc.workflow.guide.dialogaddon;

public class WorkflowGuideDialogActionOrders {
	
	public static final int REFERENCE_DATA = 10;
	
	public static final int OPEN_COPY = 20;
	
	public static final int NAVIGATE_TO = 30;
	
	public static final int WORKFLOW_HELP = 40;
	
}
