/*
 * A select-objects wizard whose description, restrictor and first parameter step are fixed at
 * construction, and which cleans up that step along with the rest of the wizard.
 */
package com.zalvevio.api.free.gui.wizard;

import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class ConcreteSelectObjectsWizardModel extends SelectObjectsWizardModel {

    private String description; 
    private MultiSelectRestrictor restrictor;
    private ClcWizardStepModel firstStep;
    
    public ConcreteSelectObjectsWizardModel(WorkbenchManager manager, String helpPropertyId, String description, MultiSelectRestrictor restrictor, ClcWizardStepModel firstStep) {
        super(manager, helpPropertyId);
        this.description = description;
        this.restrictor = restrictor;
        this.firstStep = firstStep;
    }

    @Override
    public ClcWizardStepModel getFirstParameterStep() {
        return firstStep;
    }

    @Override
    public MultiSelectRestrictor getRestrictor() {
        return restrictor;
    }

    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public void cleanup() {
        super.cleanup();
        // firstStep may be null, and then only the base cleanup runs.
        if (firstStep != null) {
            firstStep.cleanup();
        }
    }
    
    /**
     * Ignores stepHistory: finishing needs a first parameter step, and the current step must be
     * last in the chain and committable, so a wizard built with a null firstStep is never
     * finishable here.
     */
    public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {
        return firstStep != null && 
               getCurrentStep().next() == null && 
               getCurrentStep().isCommitable();
    }

}
