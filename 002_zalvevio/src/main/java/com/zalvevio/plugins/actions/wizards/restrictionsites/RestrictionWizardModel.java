/*
 * Wizard model for restriction-site actions that starts at the step model passed in and decides
 * whether Finish is allowed by matching the description string against fixed wizard names. Each
 * recognised description gets its own finish rule, and any other description falls back to asking
 * the current step whether it can commit.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.RestrictionSitesStep1;

public class RestrictionWizardModel extends ClcWizardModel {
    
    private ClcWizardStepModel editor = null;
    private String description = null;
    private SequenceTypeEditor editor2 = null;
    
    public RestrictionWizardModel(WorkbenchManager wm, SequenceTypeEditor editor2, ClcWizardStepModel editor, String description, String title) {
        super(wm, title);
        this.editor = editor;
        this.description = description;
        this.editor2 = editor2;
    }
    
    public SequenceTypeEditor getEditor() {
        return this.editor2;
    }
    
    public String getDescription() {
        return description;
    }

    protected ClcWizardStepModel getFirstStep() {
        return editor;
    }

    /**
     * The description must not be null, since equals is called on it. For the inside/outside add
     * wizard, Finish needs the current step to have the ID InsideOutsideSelectionStep and to be
     * committable; any other step blocks it.
     */
    public boolean isFinishable(ClcStack<ClcWizardStepModel> stepStack) {
        
        if (description.equals("Add Enzymes Cutting Inside/Outside Selection")) {
            return getCurrentStep().getUniqueStepID().equals("InsideOutsideSelectionStep") && getCurrentStep().isCommitable();
            
        } else if (description.equals("Manage enzymes")) { //Only for the Manage Enzymes wizard
            // In Manage enzymes, a RestrictionSitesStep1 step allows Finish only when it is not
            // creating a new list and is committable; any other step may always finish, even when
            // it is not committable.
            if (RestrictionSitesStep1.class.isAssignableFrom(getCurrentStep().getClass())) {
                boolean createNewList = ((RestrictionSitesStep1) getCurrentStep()).isCreateNewList();
                return !createNewList && getCurrentStep().isCommitable();
            } else {
                return true;
            }
            
        } else if (description.equals("Show Enzymes Cutting Inside/Outside Selection")) { //do not allow finish while on RestrictionSitesStep1
            if (RestrictionSitesStep1.class.isAssignableFrom(getCurrentStep().getClass())) {
                return false;
            } else {
                return getCurrentStep().isCommitable();
            }
        } else {
            return getCurrentStep().isCommitable(); //Default
        }
        
    }

}
