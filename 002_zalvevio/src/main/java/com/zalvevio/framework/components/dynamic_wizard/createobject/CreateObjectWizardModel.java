/*
 * Base wizard for creating one new object. The subclass supplies a single step, which serves as
 * the first step and decides whether the wizard can finish. On finish that step builds the object,
 * and the object is then opened for editing in the current workspace.
 */
package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class CreateObjectWizardModel extends ClcWizardModel{


    protected CreateObjectWizardModel(WorkbenchManager manager, String title)
    {
        super(manager,title);
    }

    public boolean isFinishable(ClcStack<ClcWizardStepModel> stack) {
        
        return createStep().isCommitable();

    }

    protected abstract CreateObjectStepModel createStep();

    @Override
    protected ClcWizardStepModel getFirstStep() {
       return createStep();
    }

    @Override
    public void finish(){
        // The inherited cancel is called before the object is built and opened.
        super.cancel();
        try {
           ClcObject object = createStep().createObject();
           getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{object});
        } catch (Exception ex) {
            GuiExceptionHandler handler = (GuiExceptionHandler)getManager().getExceptionHandlerRegister().getHandler(ex.getClass());
            handler.showOperationFailedDialog(getManager().getCurrentMainFrame(), ex, "Failed to open editor", "Could not open new data object.");
        }
    }
    

}
