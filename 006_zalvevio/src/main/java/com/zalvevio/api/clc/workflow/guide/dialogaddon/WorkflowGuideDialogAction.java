package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import javax.swing.Action;

/**
 * An action related to creating, launching or handling algo/wf as GUI elements
 * in the workflow guide dialog
 *
 */
public interface WorkflowGuideDialogAction extends Action {
	
	/**
	 * Refresh this action when the selected workflow element changes.
	 * The implementation can choose to disable this action.
	 */
	void refresh();
	
	/**
	 * @return Order for use, for instance, in sorting buttons vertically
	 */
	 int getOrder();
		
}
