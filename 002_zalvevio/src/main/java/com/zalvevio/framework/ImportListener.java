/*
 * Import button listener that hands each click to the dialog's importPreferences, which chooses,
 * decodes and applies a preference file.
 */
package com.zalvevio.framework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportListener implements ActionListener {
    final PreferencesDialog dialog;
    ImportListener(PreferencesDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.importPreferences();
    }
}
