/*
 * Export button listener: each click opens a new export dialog, passing this dialog as its parent
 * along with the dialog's workbench manager.
 */
package com.zalvevio.framework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportListener implements ActionListener {
    final PreferencesDialog dialog;

    ExportListener(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new PreferenceExportDialog(dialog, dialog.workbenchManager).setVisible(true);
    }
}
