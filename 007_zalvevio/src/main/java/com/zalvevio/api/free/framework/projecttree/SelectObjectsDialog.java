/*
 * A modal, single-step wizard dialog of 640 by 480 pixels that shows a SelectObjectsWizardModel,
 * owned by and centred on the manager's current main frame.
 */
package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;

public final class SelectObjectsDialog extends ClcWizardDialog {
    private static final long serialVersionUID = 2276724078546819465L;

    public SelectObjectsDialog(SelectObjectsWizardModel model) {
        super(model.getManager().getCurrentMainFrame(), model);
        setSingleStep(true);
        setSize(640, 480);
        setLocationRelativeTo(model.getManager().getCurrentMainFrame());
        setModal(true);
    }

}
