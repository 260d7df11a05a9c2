/*
 * The handler replaces the JVM-wide default, so it applies only to threads that have no handler of
 * their own. On the event dispatch thread, every error is logged first. Two known exceptions are
 * then recognized by their stack frames and kept from the user. Any other error is passed to the
 * usage collector and shown in a dialog. A static flag stops a second dialog from opening while
 * one is still being handled.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Installs a default uncaught exception handler for all threads.
 */
public final class DefaultUncaughtExceptionHelper {
    /**
     * This flag is read and written only on the event dispatch branch, so a single thread sets and
     * clears it.
     */
    private static boolean isHandlingError = false;

    private DefaultUncaughtExceptionHelper() {}
    
    /**
     * Sets the default uncaught exception handler. Errors on the event dispatch thread are logged and
     * shown to the user in an end-user-friendly message; errors on any other thread are only logged.
     */
    public static void setDefaultUncaughtExceptionHandler(){
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (SwingUtilities.isEventDispatchThread()) {
                    ClcLogger.UserInterface.error("Encountered an unexpected error", e);
                    boolean suppress = false;

                    // Suppress a known IllegalStateException from JHelpPrintHandler validation
                    if (e instanceof IllegalStateException) {
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        if (stackTrace != null && stackTrace.length > 2) {
                            // Only the third frame (index 2) is checked, which is why the trace
                            // must have more than two elements.
                            StackTraceElement topStackTraceElement = stackTrace[2];
                            suppress =
                                    topStackTraceElement != null
                                            && topStackTraceElement.getClassName().contains("JHelpPrintHandler")
                                            && topStackTraceElement.getMethodName().contains("validate");
                        }
                    }
                    
                    // Suppress a known NullPointerException from JFXPanel.setEmbeddedScene
                    if (e instanceof NullPointerException) {
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        if (stackTrace != null && stackTrace.length > 0) {
                            StackTraceElement topStackTraceElement = stackTrace[0];
                            // Only the top frame is checked here. An exception cannot be both of
                            // the checked types, so this assignment never overrides a match from
                            // the previous check.
                            suppress =
                                    topStackTraceElement != null
                                            && topStackTraceElement.getClassName().contains("JFXPanel")
                                            && topStackTraceElement.getMethodName().contains("setEmbeddedScene");
                        }
                    }

                    // Only one error dialog is shown at a time.
                    if (!isHandlingError && !suppress) {
                        isHandlingError = true;
                        try {
                            UsageInformationCollector usageInformationCollector =
                                    WorkbenchManager.getSharedInstance().getUsageInformationCollector();
                            if (usageInformationCollector != null) {
                                usageInformationCollector.uncaughtException(e);
                            }

                            JFrame parent = WorkbenchManager.getSharedInstance().getCurrentMainFrame();
                            ClcMessages.showEndUserError(parent, "Error", "The Workbench encountered an error.", e, BugSubmission.CLC_URL);
                        } finally {
                            isHandlingError = false;
                        }
                    }
                } else {
                    // Errors off the event dispatch thread are only logged, together with the
                    // thread's name, because that thread cannot show Swing dialogs.
                    ClcLogger.Core.error("Uncaught exception encountered in thread " + t.getName(), e);
                }
            }
        });
    }
}
