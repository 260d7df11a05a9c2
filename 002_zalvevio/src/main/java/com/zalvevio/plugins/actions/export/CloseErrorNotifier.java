/*
 * Logs and shows the user an IOException raised while SvgWriteTask closed its SVG writer.
 * SvgWriteTask queues it with SwingUtilities.invokeLater, so the error dialog is built on the
 * Swing event thread.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.io.IOException;

class CloseErrorNotifier implements Runnable
{
    CloseErrorNotifier(SvgWriteTask t, IOException ex)
    {
        this.svgWriteTask = t;
        this.exception = ex;
    }

    public void run()
    {
        String msg = "Export failed. Couldn't close stream.";
        // The logger is keyed to ExportGraphicsAction, so this warning is filed with the export
        // action's other messages.
        ClcLogger.getLogger(ClcLogger.Plugin, ExportGraphicsAction.class).warn(msg, exception);
        ClcMessages.showError(svgWriteTask.exportAction.getManager().getCurrentMainFrame(), "Export Error", msg, exception, BugSubmission.CLC_URL);
    }
    
    final IOException exception;
    final SvgWriteTask svgWriteTask;
}
