package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflow.guide.WorkflowGuideExecutable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;

/**
 * Passed to WorkflowGuideDialogActionAddOn.instantiate; actions query the selection through it on
 * each call, so it must reflect the current selection.
 */
public interface WorkflowGuideDialogActionInput {
	
	WorkflowGuideExecutable getSelectedExecutable();
	
	/**
	 * @throws IllegalStateException if selected exec is not a WF
	 */
	Workflow getSelectedWorkflow() throws IllegalStateException;
	
	/**
	 * Return the title of the selected WF/algo.
	 */
	String getSelectedExecutableTitle() throws IllegalStateException;
		
	Window getOwner();
	
	WorkbenchManager getManager();
		
}
