/*
 * A wizard model that opens with an object-selection step and then hands over to a chain of
 * parameter steps supplied by subclasses. getFirstStep builds the selection step lazily from the
 * subclass's restrictor and description. That step's next() calls getFirstParameterStep each time
 * it is asked. Reading the selected objects, showing warnings and cleanup all go through that one
 * step, so they only have an effect once getFirstStep has created it.
 */
package com.zalvevio.api.free.gui.wizard;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectSettings;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * ClcWizardModel for Wizards that need to select objects from Navigator
 */
public abstract class SelectObjectsWizardModel extends ClcWizardModel {

    private MultiSelectStep multiSelectStep;
    private boolean loadCurrentObjects;

    protected SelectObjectsWizardModel(WorkbenchManager manager, String helpPropertyId) {
        // Loads the current objects into the selection step by default.
        this(manager, helpPropertyId, true);
    }

    protected SelectObjectsWizardModel(WorkbenchManager manager, String helpPropertyId, boolean loadCurrentObjects) {
        super(manager, helpPropertyId);
        this.loadCurrentObjects = loadCurrentObjects;
    }

    protected String getObjectSelectionDescription() {
        return getRestrictor().getRestrictionDescription();
    }

    public abstract MultiSelectRestrictor getRestrictor();

    /**
     * Step following the object selection, if any additional parameters have to
     * be entered.
     * @return the first parameter step, or null if there is none
     */
    public ClcWizardStepModel getFirstParameterStep() {
        return null;
    }

    @Override
    public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {
        // Walks the whole chain from the selection step through each next() and finishes only if
        // every step is committable; with no parameter step, only the selection step is checked.
        for (ClcWizardStepModel step = getFirstStep(); step!=null; step = step.next()) {
            if (!step.isCommitable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected ClcWizardStepModel getFirstStep() {
        // Built once and then reused, so later changes to the restrictor or description do not
        // reach a step that already exists.
        if (multiSelectStep == null) {
            MultiSelectSettings settings = MultiSelectSettings
                    .begin(getRestrictor(), getObjectSelectionDescription())
                    .loadCurrentObjects(loadCurrentObjects)
                    .storeNavigatorUserStates(true)
                    .done();
            multiSelectStep = new MultiSelectStep(getManager(), settings) {
                public ClcWizardStepModel next() {
                    return SelectObjectsWizardModel.this.getFirstParameterStep();
                }
            };
        }
        return multiSelectStep;
    }
    
    public final void showAddingWarning(String message) {
        // Requires getFirstStep to have run first; before that the field is null and this call
        // fails with a NullPointerException.
        multiSelectStep.showAddingWarning(message);
    }
    
    /**
     * Get the selected objects
     * @return  selected objects
     */
    public ClcObject[] getSelectedObjects() {
        // Returns null, not an empty array, when the selection step has not been created yet.
        if (multiSelectStep != null) {
            return multiSelectStep.getSelectedObjects();
        }
        return null;
    }
    
    /**
     * Get the sequences of the selected objects, recursively
     * @return  selected sequences
     */
    public Sequence[] getSelectedObjectsRecursive() {
        if (multiSelectStep != null) {
            return multiSelectStep.getSelectedSequencesRecursive();
        }
        return null;
    }
    
    @Override
    public void cleanup() {
        super.cleanup();
        if (multiSelectStep != null) {
            multiSelectStep.cleanup();
        }
    }
    
    public void removeSelectedObjects() {
        if (null != multiSelectStep) {
            multiSelectStep.removeSelectedObjects();
        }
    }
}
