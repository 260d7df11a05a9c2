package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * An {@link Algorithm} with a wizard in which the user sets it up.
 */
public interface GuiAlgorithm extends Algorithm {

    /**
     * Returns the first step of the algorithm's own wizard steps.
     *
     * @param manager the current workbench
     * @param nextStep the step that follows the algorithm's own steps
     * @return the first step, or nextStep when the algorithm has no steps of its own
     */
    ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep);

    /**
     * @return the number of objects the algorithm will open when it has run
     */
    int getOutputObjectsCount();
}
