/*
 * Page setup dialog that, after the inherited confirm handling runs, tells its owning
 * PageSetupWidget so that the wizard state learns the page setup was edited.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.print.PageSetupDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dialog;

class ConfirmingPageSetupDialog extends PageSetupDialog {

    private static final long serialVersionUID = -5634920198457836242L;
    
    private final PageSetupWidget widget;

    ConfirmingPageSetupDialog(PageSetupWidget widget, 
            Dialog dlg, WorkbenchManager wbm, String okButtonText, String cancel, String help) {
        super(dlg, wbm, okButtonText,cancel,help);
        this.widget = widget;
    }

    @Override
    protected void confirmPressed() {
        super.confirmPressed();
        // Runs after super, so the widget is notified only once the base confirm handling has
        // finished.
        widget.notifyChanged();
    }   
}
