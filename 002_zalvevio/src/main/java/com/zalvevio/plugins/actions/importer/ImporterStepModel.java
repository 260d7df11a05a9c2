package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

/**
 * <b>Description : </b> Model of a step in the importer wizard
 * 
 * 
 */
class ImporterStepModel extends ClcWizardStepModel {
    /**
     * Null until setView is called.
     */
    private ClcWizardStepView view;
    private final String uniqueStepId;
    private final String shortDescription;
    private ClcWizardStepModel nextStep;
    /**
     * Commitable by default until a view sets it otherwise.
     */
    private boolean commitable = true;

    ImporterStepModel(String uniqueStepId, String shortDescription, String description) {
        this.uniqueStepId = uniqueStepId;
        this.shortDescription = shortDescription;
        setDescription(description);
    }

    public String getShortDescription() {
        return shortDescription;
    }

    @Override
    public String getUniqueStepID() {
        return uniqueStepId;
    }

    @Override
    public ClcWizardStepView getView() {
        return view;
    }

    /**
     * <b>Description : </b> Set the view of this step
     * 
     * @param view The view
     */
    public void setView(ClcWizardStepView view) {
        this.view = view;
    }

    @Override
    public boolean isCommitable() {
        return commitable;
    }

    /**
     * <b>Description : </b> Set if the step can be commited
     * 
     * @param commitable Set to true if it can be commited
     */
    public void setCommitable(boolean commitable) {
        this.commitable = commitable;
    }

    /**
     * Returns null if no next step has been set.
     */
    public ClcWizardStepModel next() {
        return nextStep;
    }

    /**
     * <b>Description : </b> Set the successive step
     * 
     * @param nextStep Successive step
     */
    public void setNextStep(ClcWizardStepModel nextStep) {
        this.nextStep = nextStep;
    }
}
