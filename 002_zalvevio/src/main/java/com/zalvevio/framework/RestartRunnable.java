/*
 * Queued with invokeLater after OK saves and disposes the dialog, so the restart prompt runs
 * afterwards.
 */
package com.zalvevio.framework;

class RestartRunnable implements Runnable {
    final PreferencesButtonPanel panel;

    RestartRunnable(PreferencesButtonPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.dialog.promptRestart();
    }
}
