package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

/**
 * View whose choices can be written into its model on demand; the import wizard calls storeData on
 * cancel to keep them.
 */
abstract class ClcWizardStepViewStore extends ClcWizardStepView {

    ClcWizardStepViewStore(ClcWizardStepModel model) {
        super(model);
    }

    /**
     * Store the information from this view into this view's model.
     */
    public abstract void storeData();
}
