package com.zalvevio.api.free.gui.busy;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.free.gui.dialog.BusyWindow;

import java.awt.Dialog;

import javax.swing.SwingWorker;

/**
 * Runs a BusyRunnable on a SwingWorker while a modal BusyWindow blocks the calling thread until
 * the work ends.
 */
public class BusyRunner {

    /**
     * Runs a piece of code in the background while displaying a modal busy dialog.
     * @param input the code and the settings for the busy dialog
     * @return the outcome of running the code
     */
    public static BusyRunnerOutcome run(BusyRunnerInput input) {
        // Create a general activity for progress/cancellation.
        GeneralActivity generalActivity = new GeneralActivity();
        // The window shows progress only when progressable. The runnable always gets the activity,
        // so it can still check for cancellation.
        Activity progressActivity = input.isProgressable() ? generalActivity : null;

        // Initial busy message.
        String message = input.getMessage();
        generalActivity.setCurrentActivity(message);

        // Create and configure busy dialog.
        BusyWindow busyWindow = new BusyWindow(message, input.getOwner(), false,
                progressActivity);
        busyWindow.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // Enable cancellation.
        if (input.isCancellable()) {
            // Cancel only stops the activity. The outcome becomes CANCELLED only if the runnable
            // then throws InterruptedException.
            busyWindow.enableCancel(() -> generalActivity.stopProcess());
        }

        // Create and configure worker.
        BusyRunnable busyRunnable = input.getRunnable();
        BusyRunSwingWorker busyRunSwingWorker = new BusyRunSwingWorker(busyRunnable, generalActivity);
        // Registered before execute so the DONE state change is not missed. Closing the window
        // lets the blocking setVisible call return.
        busyRunSwingWorker.addPropertyChangeListener(evt -> {
            if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
                busyWindow.setVisible(false);
                busyWindow.dispose();
            }
        });

        // Kick off the background worker.
        busyRunSwingWorker.execute();

        // Show busy window; this modal dialog blocks until the worker is done and closes it.
        busyWindow.setVisible(true);

        return busyRunSwingWorker.getOutcome();
    }

    private static class BusyRunSwingWorker extends SwingWorker<Void, Void> {

        private final BusyRunnable runnable;
        private final GeneralActivity activity;
        private BusyRunnerOutcome outcome;

        public BusyRunSwingWorker(BusyRunnable runnable, GeneralActivity activity) {
            this.runnable = runnable;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground() throws Exception {
            try {
                runnable.run(activity);
                outcome = BusyRunnerOutcome.COMPLETED;
            } catch (InterruptedException e) {
                outcome = BusyRunnerOutcome.CANCELLED;
            } catch (Exception e) {
                // Rethrown so the worker also records the exception. The caller only sees FAILED.
                outcome = BusyRunnerOutcome.FAILED;
                throw e;
            }
            return null;
        }

        public BusyRunnerOutcome getOutcome() {
            return outcome;
        }
    }
}
