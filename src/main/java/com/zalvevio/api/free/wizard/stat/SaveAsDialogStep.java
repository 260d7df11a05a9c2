package com.zalvevio.api.free.wizard.stat;

import javax.swing.JComponent;

/**
 * The one step a {@link SaveAsDialog} shows.
 */
public interface SaveAsDialogStep {

    JComponent getDetailsComponent();

    String getTitle();

    /**
     * Called when the dialog is closed.
     */
    void stepExit();

    /**
     * Called when the dialog is shown.
     */
    void stepEntered();
}
