package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.gui.dialog.DeepCausesExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;
import java.io.IOException;

/**
 * Tools for export IO exceptions
 */
public final class ExportIoExceptionTools {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ExportIoExceptionTools() {
    }

    /**
     * Shows a dialog telling that the export to the given file failed.
     *
     * @param file The file that failed. May be null
     * @param exception The cause of the failure
     */
    public static void showExportFailedDialog(final File file, final IOException exception) {

        final String fileRef;
        // Without a file, the message falls back to a generic wording.
        if (file == null) {
            fileRef = "the file";
        } else {
            fileRef = "the file '" + file.getAbsolutePath() + "'";
        }

        // Shown through Edt so this can be called from the export's background work; the dialog
        // itself is built on the event dispatch thread.
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                new DeepCausesExceptionHandler("Export failed: ", false).showOperationFailedDialog(
                        WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                        exception,
                        "IO error",
                        "Could not write to " + fileRef + ".\n\nIt may be in use by another application, or it may be inaccessible. "
                        + "Please close any application using the file and check your access rights. "
                        + "Then try again.");
            }
        });
    }
}
