package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import javax.swing.JComponent;

/**
 * A part of the preview dialog, to the left of the executable tree, that displays
 * an open set of elements.
 *
 */
public interface WorkflowGuideDialogLeftSideAddOn {
	
	JComponent createComponent(WorkflowGuideDialogLeftSideAddOnInput input);
	
	/**
	 * Position among left-side add-ons; see WorkflowGuideDialogLeftSideAddOnOrders.
	 */
	int getOrder();
	
}
