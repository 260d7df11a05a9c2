/*
 * Runs on the event dispatch thread once an install is queued. It shows the modal progress monitor
 * and waits until the monitor is disposed. After a failure or cancellation it reopens the update
 * dialog with a reloaded list. Otherwise it disposes the dialog and, if a plugin changed, offers
 * to restart the workbench.
 */
package com.zalvevio.plugins;

import com.zalvevio.framework.ConfirmDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class UpdateFinishedTask implements Runnable {
    final ProgressTaskMonitor monitor;
    final UpdateNotificationDialog dialog;

    UpdateFinishedTask(UpdateNotificationDialog dialog, ProgressTaskMonitor monitor) {
        this.dialog = dialog;
        this.monitor = monitor;
    }

    public void run() {
        // setVisible on the modal monitor returns only when the monitor is disposed, so the checks
        // below see the task's final state.
        monitor.setVisible(true);
        if (!monitor.isSuccessful() || monitor.isCancelled()) {
            dialog.setVisible(true);
            dialog.updateList.populateInThread();
        } else {
            dialog.dispose();
            if (dialog.pluginInstalled == true) {
                ConfirmDialog confirmDialog = new ConfirmDialog(dialog.workbenchManager.getCurrentMainFrame(),
                        "Updates take effect at next restart.", "Would you like to restart the workbench now?");
                if (confirmDialog.showAndGetConfirmation()) {
                    // Call Exit action 

                    Action exitAction = dialog.workbenchManager.getActionManager().getAction("exit_action");
                    exitAction.actionPerformed(new ActionEvent(this, 2, ""));
                }
            }
        }
    }

}
