/*
 * Runs reference data downloads behind a modeless busy window and reports how they ended. Each run
 * method creates one GeneralActivity, hands it to both the busy window and the acquire call,
 * starts the acquisition and then shows the window. The acquire callbacks queue, on the Swing
 * event thread, the closing of the window and the caller's RunDownloadCallback, followed by an
 * error dialog when something failed. The ShowErrorMessage variants also catch an acquire
 * exception thrown while starting and show it through ReferenceDataDownloadErrors.
 * DownloadReferenceDataSetAction runs a set download for one location and acquire option, and is
 * enabled only while some element is missing there.
 */
package com.zalvevio.api.clc.refdata;

import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.clc.referencedata.ReferenceDataElement;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.clc.referencedata.ReferenceDataSet;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireException;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireOption;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataElementAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireResult;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Class for helping to download data declared using the "ReferenceData" API.
 */
public class ReferenceDataBusyRunnerDownloadHelper {

    /**
     * Tooltip that checkEnabled puts on an action when every element is already available at its
     * location.
     */
    public static final String REFERENCE_ALREADY_DOWNLOADED_TOOLTIP = "The reference data has already been downloaded";
    /**
     * Callback with an empty onDone, for callers that need no follow-up after a download.
     */
    public static final RunDownloadCallback NULL_RUN_DOWNLOAD_CALLBACK = new RunDownloadCallback() {
        @Override
        public void onDone() {
        }
    };

    /**
     * acquireElements is called before setVisible, so if it throws, the window is created but
     * never shown and the exception propagates. Because the done handling is queued with
     * invokeLater, when this runs on the event thread the window is always shown before a queued
     * close can run.
     */
    public static void runDownloadReferenceDataSetInBusyWindow(Window owner, ReferenceDataSet rds, Collection<? extends ReferenceDataElement> referenceDataElements, ReferenceDataAcquireOption acquireOption, RunDownloadCallback callback) throws ReferenceDataAcquireException {
        GeneralActivity activity = new GeneralActivity();
        BusyWindow busyWindow = createBusyWindow(owner, activity);

        // Closes the window and reports the first failed element once the whole set acquisition is
        // done.
        ReferenceDataSetAcquireCallback acquireCallback = new BusyReferenceDataSetAcquireCallback(owner, busyWindow, callback);
        rds.acquireElements(acquireOption, referenceDataElements, acquireCallback, activity);

        busyWindow.setVisible(true);
    }

    /**
     * Only an exception thrown while starting is caught here; in that case the given callback is
     * not called, since only the acquire callback reaches onDone.
     */
    public static void runDownloadReferenceDataSetInBusyWindowShowErrorMessage(Window owner, ReferenceDataSet rds, Collection<? extends ReferenceDataElement> referenceDataElements, ReferenceDataAcquireOption acquireOption, RunDownloadCallback callback) {
        try {
            runDownloadReferenceDataSetInBusyWindow(owner, rds, referenceDataElements, acquireOption, callback);
        } catch (ReferenceDataAcquireException ex) {
            ReferenceDataDownloadErrors.showDownloadError(owner, ex);
        }
    }

    /**
     * Same sequence as the set variant, but acquires a single element and reports through an
     * element callback.
     */
    public static void runDownloadReferenceDataElementInBusyWindow(Window owner, ReferenceDataElement element, ReferenceDataAcquireOption acquireOption, RunDownloadCallback callback) throws ReferenceDataAcquireException {
        GeneralActivity activity = new GeneralActivity();
        BusyWindow busyWindow = createBusyWindow(owner, activity);

        ReferenceDataElementAcquireCallback acquireCallback = new BusyReferenceDataElementAcquireCallback(owner, busyWindow, callback);
        element.acquire(acquireOption, acquireCallback, activity);

        busyWindow.setVisible(true);
    }

    public static void runDownloadReferenceDataElementInBusyWindowShowErrorMessage(Window owner, ReferenceDataElement element, ReferenceDataAcquireOption acquireOption, RunDownloadCallback callback) {
        try {
            runDownloadReferenceDataElementInBusyWindow(owner, element, acquireOption, callback);
        } catch (ReferenceDataAcquireException ex) {
            ReferenceDataDownloadErrors.showDownloadError(owner, ex);
        }
    }

    /**
     * Creates actions for downloading the given reference data set
     * (for each given location and for each acquire option on those locations).
     * The given callback will be called when the corresponding download is complete
     * (or sooner if it fails).
     * 
     * @param owner the owner window for potential error message dialogs.
     * @param referenceDataSet the reference data set.
     * @param elements the elements to download.
     * @param locations the locations to download to.
     * @param callback the callback that will be called when done.
     * @return the actions, never {@code null}.
     */
    public static List<? extends DownloadReferenceDataSetAction> createDownloadReferenceDataSetActions(Window owner, ReferenceDataSet referenceDataSet, Collection<? extends ReferenceDataElement> elements, Collection<? extends ReferenceDataLocation> locations, RunDownloadCallback callback) {
        // One action per pair of location and acquire option, in location order. For example, two
        // locations offering three and one options give four actions; empty locations give an
        // empty list.
        List<DownloadReferenceDataSetAction> result = new ArrayList<>();
        for (ReferenceDataLocation location : locations) {
            List<? extends ReferenceDataAcquireOption> acquireOptions = referenceDataSet.getAcquireOptions(location);
            for (ReferenceDataAcquireOption acquireOption : acquireOptions) {
                DownloadReferenceDataSetAction downloadAllAction = new DownloadReferenceDataSetAction(owner, referenceDataSet, elements, location, acquireOption, callback);
                // Sets the initial enabled state and tooltip before the action is handed out.
                downloadAllAction.checkEnabled();
                result.add(downloadAllAction);
            }
        }
        return result;
    }

    /**
     * Modeless, so setVisible does not block the calling thread and other windows stay usable
     * during the download.
     */
    private static BusyWindow createBusyWindow(Window owner, GeneralActivity activity) {
        BusyWindow busyWindow = new BusyWindow("Downloading reference data", owner, false, activity);
        busyWindow.setModalityType(Dialog.ModalityType.MODELESS);
        return busyWindow;
    }

    /**
     * Close the busy window and call the given callback, on the EDT thread.
     */
    private static void onDoneAcquiring(final BusyWindow busyWindow, final RunDownloadCallback callback) {
        // The window is hidden and disposed before the callback runs, so the callback always sees
        // it gone.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                busyWindow.setVisible(false);
                busyWindow.dispose();
                callback.onDone();
            }
        });
    }

    /**
     * Set-level callback: every completion closes the window, and any failure adds one error
     * dialog.
     */
    private static class BusyReferenceDataSetAcquireCallback implements ReferenceDataSetAcquireCallback {

        private final Window owner;
        private final BusyWindow busyWindow;
        private final RunDownloadCallback callback;

        public BusyReferenceDataSetAcquireCallback(Window owner, BusyWindow busyWindow, RunDownloadCallback callback) {
            this.owner = owner;
            this.busyWindow = busyWindow;
            this.callback = callback;
        }

        @Override
        public void onDone(ReferenceDataSetAcquireResult result) {
            // Queued first, so the error dialog queued below runs only after the window is closed
            // and the caller's callback has returned.
            onDoneAcquiring(busyWindow, callback);
            Collection<? extends ReferenceDataElement> failedFor = result.getFailed();
            if (failedFor.size() > 0) {
                // Only the first failed element in iteration order is reported; three failures
                // still yield a single dialog with the first message.
                final String failureMessage = result.getFailureMessageFor(failedFor.iterator().next());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ClcMessages.showError(owner, "Failed to download", failureMessage);
                    }
                });
            }
        }
    }

    /**
     * Element-level callback: success, cancellation and failure all close the window, and only
     * failure shows a dialog.
     */
    private static class BusyReferenceDataElementAcquireCallback implements ReferenceDataElementAcquireCallback {

        private final Window owner;
        private final BusyWindow busyWindow;
        private final RunDownloadCallback callback;

        public BusyReferenceDataElementAcquireCallback(Window owner, BusyWindow busyWindow, RunDownloadCallback callback) {
            this.owner = owner;
            this.busyWindow = busyWindow;
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            onDoneAcquiring(busyWindow, callback);
        }

        @Override
        public void onCancelled() {
            // Cancellation closes the window without any message.
            onDoneAcquiring(busyWindow, callback);
        }

        @Override
        public void onFailure(final String message, final Exception e) {
            // Same ordering as the set callback: the close is queued before the error dialog.
            onDoneAcquiring(busyWindow, callback);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ClcMessages.showEndUserError(owner, "Failed to download", "There was an error downloading: " + message, e, null);
                }
            });
        }
    }

    /**
     * Action that downloads the elements still missing at one location using one acquire option;
     * its name comes from that option.
     */
    public static class DownloadReferenceDataSetAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        private final Window owner;
        private final ReferenceDataSet referenceDataSet;
        private final Collection<? extends ReferenceDataElement> referenceDataElements;
        private final ReferenceDataLocation location;
        private final ReferenceDataAcquireOption acquireOption;
        private final RunDownloadCallback runDownloadCallback;

        public DownloadReferenceDataSetAction(Window owner, ReferenceDataSet referenceDataSet, Collection<? extends ReferenceDataElement> referenceDataElements, ReferenceDataLocation location, ReferenceDataAcquireOption acquireOption, RunDownloadCallback runDownloadCallback) {
            this.owner = owner;
            this.referenceDataSet = referenceDataSet;
            this.referenceDataElements = referenceDataElements;
            this.location = location;
            this.acquireOption = acquireOption;
            this.runDownloadCallback = runDownloadCallback;
        }

        /**
         * Enabled when at least one element is unavailable at the location. With an empty element
         * collection nothing is missing, so the action is disabled and given the
         * already-downloaded tooltip.
         */
        public void checkEnabled() {
            boolean anyNotAvailable = false;
            for (ReferenceDataElement element : referenceDataElements) {
                if (!element.isAvailable(location)) {
                    anyNotAvailable = true;
                    break;
                }
            }
            if (anyNotAvailable) {
                setEnabled(true);
            } else {
                setEnabled(false);
                putValue(Action.SHORT_DESCRIPTION, ReferenceDataBusyRunnerDownloadHelper.REFERENCE_ALREADY_DOWNLOADED_TOOLTIP);
            }
        }

        @Override
        public String getName() {
            return acquireOption.getDescription();
        }

        @Override
        public ClcIcon createIcon() {
            return null;
        }

        protected void execute(ActionEvent e) throws Exception {
            // Missing elements are recomputed at execution time, so items that became available
            // since creation are skipped; with three elements of which one is available, two are
            // downloaded.
            Collection<ReferenceDataElement> toDownload = new ArrayList<>();
            for (ReferenceDataElement element : referenceDataElements) {
                if (!element.isAvailable(location)) {
                    toDownload.add(element);
                }
            }
            // When nothing is missing the action does nothing, and the caller's callback is not
            // called.
            if (toDownload.size() > 0) {
                // Refreshes this action's enabled state before the caller's callback; both run on
                // the event thread through onDoneAcquiring.
                RunDownloadCallback alsoCheckEnabledRunDownloadCallback = new RunDownloadCallback() {
                    @Override
                    public void onDone() {
                        checkEnabled();
                        runDownloadCallback.onDone();
                    }
                };
                runDownloadReferenceDataSetInBusyWindowShowErrorMessage(owner, referenceDataSet, toDownload, acquireOption, alsoCheckEnabledRunDownloadCallback);
            }
        }
    }

    /**
     * Callback for when {@code runDownloadReferenceDataSetInBusyWindowShowErrorMessage}
     * or {@code runDownloadReferenceDataElementInBusyWindowShowErrorMessage} is done.
     */
    public interface RunDownloadCallback {

        /**
         * Called after the busy window has been hidden and disposed, on the Swing event thread.
         */
        public void onDone();
    }
}
