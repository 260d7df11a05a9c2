/*
 * Wizard model for a cloning workflow that keeps the first step and description given to its
 * constructor and decides when the wizard may finish. Finishing is refused while the current
 * step's unique ID is "CloningInsert1WizardStepModel". Otherwise it follows the current step's
 * commitable flag. Cancelling runs the base cancel and then clears that flag on a current
 * InsertVectorAdaptStepModel. The start and end interval hooks return null here.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class CloningWizardModel extends ClcWizardModel {

    private ClcWizardStepModel firstStep = null;
    private String description = null;

    public CloningWizardModel(WorkbenchManager manager, ClcWizardStepModel firstStep, String description, String name) {
        super(manager, name);
        this.firstStep = firstStep;
        this.description = description;
    }
    
    @Override
    public void cancel() {
        super.cancel();
        if (getCurrentStep() instanceof InsertVectorAdaptStepModel) {
            ((InsertVectorAdaptStepModel) getCurrentStep()).setCommitable(false);
        }
    }

    protected Interval getStartInterval() throws PersistenceException {
        return null;
    }

    protected Interval getEndInterval() throws PersistenceException {
        return null;
    }

    public String getDescription() {
        return description;
    }

    protected ClcWizardStepModel getFirstStep() {
        return firstStep;
    }
    
    /**
     * The stack argument is not read and only the current step decides, so a commitable step with
     * ID "CloningInsert1WizardStepModel" still yields false.
     */
    public boolean isFinishable(ClcStack<ClcWizardStepModel> stack) {
        if (getCurrentStep().getUniqueStepID().equals("CloningInsert1WizardStepModel")) {
        	return false;
        }
        return getCurrentStep().isCommitable();
    }
}
