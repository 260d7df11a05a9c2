/*
 * Base wizard model for creating one data object through a step supplied by a subclass. That step
 * is the first step, and its commit state alone decides whether the wizard can finish, whatever
 * the step history holds. On finish the model calls the superclass cancel, asks the step to create
 * the object and opens it for editing in the current workspace.
 */
package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AbstractCreateObjectWizardModel extends ClcWizardModel{

	protected AbstractCreateObjectWizardModel(WorkbenchManager manager, String helpPropertyId)
	{
		super(manager, helpPropertyId);
	}

	@Override
	public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {

		return getCreateStep().isCommitable();
	}

	protected abstract CreateObjectStep getCreateStep();

	@Override
	protected ClcWizardStepModel getFirstStep() {
		return getCreateStep();
	}

	@Override
	public void finish() {

		// cancel runs before creation. An exception from creating or opening the object is not
		// rethrown; the handler registered for its class, cast to GuiExceptionHandler, shows it in
		// a failure dialog over the main frame.
		super.cancel();
		try {
			ClcObject obj = getCreateStep().createObject();
			getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{obj});
		}catch(Exception e){
			((GuiExceptionHandler)this.getManager().getExceptionHandlerRegister().getHandler(e.getClass())).showOperationFailedDialog(getManager().getCurrentMainFrame(), e, "Failed to open editor", "Could not open new data object.");
		}
	}
}
