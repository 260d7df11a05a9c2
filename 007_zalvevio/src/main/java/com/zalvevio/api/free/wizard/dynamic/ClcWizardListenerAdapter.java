package com.zalvevio.api.free.wizard.dynamic;

import java.util.List;

/**
 * Adapter for wizard listeners.
 *
 */
public class ClcWizardListenerAdapter implements ClcWizardListener {

    /**
     * Every callback is a no-op, so subclasses override only the events they need. userFinishes
     * never throws ClcWizardAbortFinishException here; a subclass can override it to veto
     * finishing, which keeps the wizard dialog open.
     */
    public ClcWizardListenerAdapter() {
        super();
    }


    /**
     * General update.
     */
    @Override
    public void update() {

    }


    /**
     * When this state change, make sure the finish button can be enabled / disabled.
     * @param finishAble
     */
    @Override
    public void finishableChanged(boolean finishAble) {

    }


    /**
     * When this state change, make sure the next button can be enabled / disabled.
     * @param nextAble
     */
    @Override
    public void nextableChanged(boolean nextAble) {

    }


    /**
     * When this state change, make sure the reset button can be enabled / disabled.
     * @param resetAble
     */
    @Override
    public void resetChanged(boolean resetAble) {

    }


    /**
     * Called when the help changes.
     * @param helpSetName
     * @param helpSetId
     */
    @Override
    public void helpChanged(String helpSetName, String helpSetId) {

    }


    /**
     * Called when the current step is changed.
     * @param oldStep
     * @param newStep
     */
    @Override
    public void currentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep) {

    }


    /**
     * When this state change, make sure the previous button can be enabled / disabled.
     * @param previousAble
     */
    @Override
    public void previousChanged(boolean previousAble) {
    }

    /**
     * Called when history changes.
     * @param history
     */
    @Override
    public void historyChanged(List<ClcWizardStepModel> history) {

    }

    /**
     * Does nothing
     */
    @Override
    public void userFinishes() {
    }

    /**
     * Does nothing
     */
    @Override
    public void userCancels() {
    }

}
