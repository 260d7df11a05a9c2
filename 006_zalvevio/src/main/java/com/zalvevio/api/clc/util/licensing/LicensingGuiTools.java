/*
 * Shows a dialog saying the requested feature is unavailable in Viewing Mode. The dialog is owned
 * by and placed relative to the workbench main frame, and is returned to the caller.
 */
package com.zalvevio.api.clc.util.licensing;

import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Frame;

public final class LicensingGuiTools {
    public static ClcDialog displayUnavailableInViewingModeDialog() {
        final Frame f = WorkbenchManager.getSharedInstance().getMainFrame();
        final ClcDialog dialog = new ClcDialog(f, "Ok", null, null);
        dialog.setText("<html>The feature you are trying to access is not available in Viewing Mode.</html>");
        dialog.setVisible(true);
        dialog.pack();
        dialog.setModal(true);
        dialog.setTitle("License Needed");
        dialog.setLocationRelativeTo(f);
        return dialog;
    }
}
