/*
 * A wizard step that holds an algorithm, the workbench manager and a link to the following step,
 * and puts the algorithm back to its defaults on a factory restore.
 */
package com.zalvevio.api.free.gui.wizard;

import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.algorithms.framework.Algorithm;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class AlgorithmWizardStepModel extends ClcWizardStepModel implements FactoryRestorable {

    private Algorithm algorithm;
    private WorkbenchManager manager;
    private ClcWizardStepModel nextStep;
    /**
     * Stays null until setView is called, and getView returns it unchanged.
     */
    private ClcWizardStepView view;
    
    public AlgorithmWizardStepModel(Algorithm algorithm, WorkbenchManager manager, ClcWizardStepModel next) {
        this.algorithm = algorithm;
        this.manager = manager;
        this.nextStep = next;
    }
    
    public WorkbenchManager getManager() {
        return manager;
    }

    @Override
    public ClcWizardStepView getView() {
        return view;
    }
    
    public final void setView(ClcWizardStepView view) {
        this.view = view;
    }

    public final Algorithm getAlgorithm() {
        return algorithm;
    }
    
    public String getUniqueStepID() {
        return "";
    }

    /**
     * Always true; the restore itself is handed to the algorithm's setToDefault.
     */
    public boolean canRestore() {
        return true;
    }

    public void restoreToFactory() {
        algorithm.setToDefault();
    }

    /**
     * Returns whatever the constructor or setNext last stored, which may be null.
     */
    public ClcWizardStepModel next() {
        return nextStep;
    }

    public final void setNext(ClcWizardStepModel stepModel) {
        nextStep = stepModel;
    }
}
