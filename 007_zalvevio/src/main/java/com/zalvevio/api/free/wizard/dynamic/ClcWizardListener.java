package com.zalvevio.api.free.wizard.dynamic;

import java.util.List;

/**
 * Listener for wizard model changes.
 *
 */
public interface ClcWizardListener {

    /**
     * General updates.
     */
    void update();

    /**
     * When this state change, make sure the finish button can be enabled / disabled.
     * @param finishAble
     */
    void finishableChanged(boolean finishAble);

    /**
     * When this state change, make sure the next button can be enabled / disabled.
     * @param nextAble
     */
    void nextableChanged(boolean nextAble);

    /**
     * When this state change, make sure the previous button can be enabled / disabled.
     * @param previousAble
     */
    void previousChanged(boolean previousAble);

    /**
     * When this state change, make sure the reset button can be enabled / disabled.
     * @param resetAble
     */
    void resetChanged(boolean resetAble);

    /**
     * When this state change, make sure the help button reflect it.
     * @param helpSetName
     * @param helpSetId
     */
    void helpChanged(String helpSetName, String helpSetId);

    /**
     * When current step changes.
     * @param oldStep
     * @param newStep
     */
    void currentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep);

    /**
     * When the history changes.
     * @param history change of the current history.
     */
    void historyChanged(List<ClcWizardStepModel> history);

    /**
     * Called when the user finishes the wizard as finish button was pressed.
     * @throws ClcWizardAbortFinishException can be thrown by subclasses to indicate that the
     * dialog should not finish.
     */
    void userFinishes() throws ClcWizardAbortFinishException;

    /**
     * Called when the user cancels the wizard as cancel button was pressed.
     */
    void userCancels();

}
