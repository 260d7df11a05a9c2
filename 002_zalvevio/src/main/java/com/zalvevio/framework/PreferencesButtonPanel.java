package com.zalvevio.framework;

import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;

import javax.swing.SwingUtilities;

/**
 * This is the extra OK/Cancel button pair for the preferences layout.
 */
class PreferencesButtonPanel extends ConfirmButtonPanel {

    /**
     * Generated serial version UID
     */

    private static final long serialVersionUID = 8121923150218699773L;
    final PreferencesDialog dialog;

    /**
     * Initiates the panel with confirm-, cancel- and help-text.
     */
    PreferencesButtonPanel(final PreferencesDialog dialog, String confirmText, String cancelText, String helpText) {
        super(confirmText, cancelText, helpText);
        this.dialog = dialog;
    }

    /**
     * Saves the settings and disposes the dialog.
     * Also, offers to restart the workbench if necessary
     */
    @Override
    protected void confirmPressed() {
        super.confirmPressed();

        boolean restart = dialog.workbenchManager.getPreferenceManager().doesAnyPluginRequireRestart();
        if (dialog.workbenchManager.getPreferenceManager().savePrefererences()) {
            dialog.workbenchManager.getUserSettingsManager().writeSettings();
            dialog.workbenchManager.getPreferenceManager().cleanAllPlugins();
            dialog.dispose();
            if (restart) {
                SwingUtilities.invokeLater(new RestartRunnable(this));
            }
        }
    }

    /**
     * Cleans all plugins and disposes the dialog.
     */
    @Override
    protected void cancelPressed() {
        super.cancelPressed();
        dialog.workbenchManager.getPreferenceManager().cleanAllPlugins();
        dialog.dispose();
    }
}
