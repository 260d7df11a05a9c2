/*
 * Swing action that disposes the preferences dialog; the dialog binds it to the Escape key through
 * its root pane's action map.
 */
package com.zalvevio.framework;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {
    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 7442249632640435108L;
    final PreferencesDialog dialog;

    CancelAction(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
