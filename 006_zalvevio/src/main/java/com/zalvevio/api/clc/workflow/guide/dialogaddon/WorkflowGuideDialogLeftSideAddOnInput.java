/*
 * Supplies a left-side add-on's createComponent with a state and the workbench manager.
 */
package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface WorkflowGuideDialogLeftSideAddOnInput {
	
	State getState();
	
	WorkbenchManager getManager();
}
