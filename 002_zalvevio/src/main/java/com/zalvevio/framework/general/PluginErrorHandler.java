/*
 * Reports plugin exceptions in an operation-failed dialog titled "Plugin error", with the
 * exception message as its detail text.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.free.gui.dialog.ClcExceptionHandler;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

class PluginErrorHandler implements ExceptionHandler {
    final private GuiExceptionHandler exceptionHandler;
    final WorkbenchManagerImpl manager;
    PluginErrorHandler(WorkbenchManagerImpl manager) {
        this.manager = manager;
        // One GUI handler is created per instance and reused for every exception it reports.
        exceptionHandler = new ClcExceptionHandler(null, null, null, null, true);
    }

    public void handleException(Exception ex) {
        // The current main frame is fetched on each call, so the dialog is parented to whichever
        // frame is current at failure time.
        exceptionHandler.showOperationFailedDialog(manager.getCurrentMainFrame(), ex, "Plugin error", ex.getMessage());
    }
}
