/*
 * Handles uncaught exceptions. On the event dispatch thread it logs the error and shows an
 * end-user error dialog passing BugSubmission.CLC_URL, unless the error matches one of two known
 * stack-trace patterns or a dialog call is already in progress. On other threads it only logs,
 * naming the thread.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.SwingUtilities;

final class WorkbenchExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread t, final Throwable e) {
		if (SwingUtilities.isEventDispatchThread()) {
			ClcLogger.UserInterface.error("Encountered an unexpected error", e);
			// filter some known exceptions from showing the error dialog
			boolean filterPrintTriggeredExceptions = false;
			if (e instanceof IllegalStateException) {
				// An IllegalStateException is filtered when its third frame, index 2, is a
				// validate method of a class whose name contains JHelpPrintHandler; traces shorter
				// than three frames are never filtered.
				StackTraceElement[] stackTrace = e.getStackTrace();
				if (stackTrace != null && stackTrace.length > 2) {
					StackTraceElement ste = stackTrace[2];
					if (ste != null && ste.getClassName().contains("JHelpPrintHandler") && ste.getMethodName().contains("validate")) {
						filterPrintTriggeredExceptions = true;
					}
				}
			}

			if (e instanceof NullPointerException) {
				StackTraceElement[] stackTrace = e.getStackTrace();
				if (stackTrace != null && stackTrace.length > 0) {
					StackTraceElement ste = stackTrace[0];
					// NullPointerException thrown from JFXPanel.setEmbeddedScene
					if (ste != null && ste.getClassName().contains("JFXPanel") && ste.getMethodName().contains("setEmbeddedScene")) {
						filterPrintTriggeredExceptions = true;
					}
				}
			}

			// UncaughtErrors.dialogShowing stops a second dialog while showEndUserError is still
			// running, and the finally block resets it even if showing the dialog throws.
			if (!UncaughtErrors.dialogShowing && !filterPrintTriggeredExceptions) {
				UncaughtErrors.dialogShowing = true;
				try {
					ClcMessages.showEndUserError(WorkbenchManager.getSharedInstance().getCurrentMainFrame(), "Error", "The Workbench encountered an error.", e, BugSubmission.CLC_URL);
				} finally {
					UncaughtErrors.dialogShowing = false;
				}
			}
		} else {
			ClcLogger.Core.error("Uncaught exception encountered in thread " + t.getName(), e);
		}
	}
}
