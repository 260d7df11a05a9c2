package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.free.gui.dialog.DeepCausesExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;

/**
 * Shows the operation-failed dialog over the current main frame, with the exception and a message
 * naming the file that could not be written. It is queued by ExportErrorReporter through
 * Edt.execute.
 */
final class FailureDialogRunnable implements Runnable{
	final IOException exception;
	final String fileRef;
	
	FailureDialogRunnable(IOException exception, String fileRef) {
		this.exception = exception;
		this.fileRef = fileRef;
	}

	@Override
	public void run() {
		// fileRef is put into the message text; for example, with no known file the message reads
		// "Could not write to the file."
		new DeepCausesExceptionHandler("Export failed: ", false).showOperationFailedDialog(
				WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
				exception,
				"IO error", 
				"Could not write to " + fileRef + "."
				+ "\n\nIt may be in use by another application, or it may be inaccessible. "
				+ "Please close any application using the file and check your access rights. Then try again.");
	}
}
