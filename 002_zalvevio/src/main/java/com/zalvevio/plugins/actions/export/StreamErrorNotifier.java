/*
 * Logs a warning and shows an error dialog on the current main frame for an
 * SVGGraphics2DIOException raised while SvgWriteTask streamed SVG. SvgWriteTask queues it with
 * SwingUtilities.invokeLater, so the dialog is created on the Swing event thread.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import org.apache.batik.svggen.SVGGraphics2DIOException;

class StreamErrorNotifier implements Runnable
{
    StreamErrorNotifier(SvgWriteTask t, SVGGraphics2DIOException ex)
    {
        this.svgWriteTask = t;
        this.exception = ex;
    }

    public void run()
    {
        String msg = "Export failed. Couldn't close stream.";
        ClcLogger.getLogger(ClcLogger.Plugin, ExportGraphicsAction.class).warn(msg, exception);
        ClcMessages.showError(svgWriteTask.exportAction.getManager().getCurrentMainFrame(), "Export Error", msg, exception, BugSubmission.CLC_URL);
    }
    
    final SVGGraphics2DIOException exception;
    final SvgWriteTask svgWriteTask;
}
