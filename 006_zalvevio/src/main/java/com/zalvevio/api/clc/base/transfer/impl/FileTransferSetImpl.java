/*
 * Tracks a group of file transfers as one job. The constructor links each FileTransferImpl back to
 * this set, and those transfers then call the package-private notify methods as their state
 * changes. The set's status moves from NOT_STARTED to IN_TRANSFER when the first file starts, then
 * to DONE, FAILED or ABORTED. Progress, completion, failure and abort are forwarded to a
 * controller strategy, which the public constructor picks: one without an Activity, or one
 * wrapping the given Activity. The notify methods are synchronized, so concurrent per-file
 * callbacks update status and exception one at a time.
 */
package com.zalvevio.api.clc.base.transfer.impl;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class FileTransferSetImpl implements FileTransferSet {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, FileTransferSetImpl.class);

    private Status status = Status.NOT_STARTED;
    /**
     * When true, the first file failure marks the whole set FAILED and aborts the other files;
     * when false, the set ends FAILED only if every file ends FAILED.
     */
    private final boolean failJobOnSingleFileTransferFailure;
    private final FileTransferSetControllerStrategy fileTransferSetController;
    /**
     * Keyed by each transfer's local file, so two transfers with the same local file leave only
     * the later one in the map, though both get this set as parent; percentages, completion checks
     * and aborts see only the map's entries.
     */
    private final Map<File, FileTransfer> filesToTransfer;
    /**
     * First failure reported since construction or the last abort; later failures are attached to
     * it as suppressed exceptions.
     */
    private Exception exception;

    public FileTransferSetImpl(List<FileTransfer> fileTransfers, boolean failJobOnSingleFileTransferFailure) {
        this(fileTransfers, failJobOnSingleFileTransferFailure, new FileTransferSetControllerStrategyNone());
    }

    public FileTransferSetImpl(List<FileTransfer> fileTransfers, boolean failJobOnSingleFileTransferFailure, Activity fileTransferProgressMeasurer) {
        this(fileTransfers, failJobOnSingleFileTransferFailure, new FileTransferSetControllerStrategyActivity(fileTransferProgressMeasurer));
    }

    /**
     * Every element must be a FileTransferImpl, because it is cast in order to set its parent.
     */
    private FileTransferSetImpl(List<FileTransfer> fileTransfers, boolean failJobOnSingleFileTransferFailure, FileTransferSetControllerStrategy fileTransferSetController) {
        this.filesToTransfer = new HashMap<>();
        // each file is registered here before this set is attached to it as parent
        if (fileTransfers == null || fileTransfers.isEmpty()) {
            // Rejecting a null or empty list also guarantees that the divisor in
            // getPercentTransferred is at least one.
            throw new RuntimeException("When constructing a JobTransfer, at least one FileTransfer must be included");
        }
        for (FileTransfer fileTransfer : fileTransfers) {
            filesToTransfer.put(fileTransfer.getLocalFile(), fileTransfer);
            ((FileTransferImpl) fileTransfer).setParentFileTransferSet(this);
        }

        this.failJobOnSingleFileTransferFailure = failJobOnSingleFileTransferFailure;
        this.fileTransferSetController = fileTransferSetController;
    }

    @Override
    public synchronized Status getStatus() {
        return status;
    }

    @Override
    public double getPercentTransferred() {
        // we simply average the percent/file = we assume files are approximately of equal size!
        int size = filesToTransfer.size();
        double totalPercentage = 0.0;
        for (FileTransfer fileTransfer : filesToTransfer.values()) {
            totalPercentage += (fileTransfer.getPercentTransferred() / size);
        }
        // Each file's value is divided by the count before summing, which averages them; two files
        // at 33.333 and 0 give 16.6665, times 100 is 1666.65, which rounds to 1667, so 16.67 is
        // returned.
        return Math.round(totalPercentage * 100) / 100.0;
    }

    @Override
    public Collection<FileTransfer> getFilesToTransfer() {
        // Returns the HashMap's live values view, not a copy.
        return filesToTransfer.values();
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }


    //Below are package private methods called from a FileTransfer when its state changes.

    synchronized void notifyTransferPercentModified() {
        // Recomputes the average over all files on every per-file change and passes it to the
        // controller.
        double percentTransferred = getPercentTransferred();
        LOGGER.debug("The total percentage transferred of the job is now {}", percentTransferred);
        fileTransferSetController.notifyTransferPercentModified(percentTransferred);
    }

    synchronized void notifyFileInTransfer() {
        // Only the first file that enters transfer moves the set out of NOT_STARTED; later calls,
        // or calls after DONE, FAILED or ABORTED, leave the status unchanged.
        if (status.equals(Status.NOT_STARTED)) {
            status = Status.IN_TRANSFER;
        }
    }

    synchronized void notifyFileDone() {
        // if we're aborted or failed, we should not update status
        if (status == Status.IN_TRANSFER) {
            updateStatusIfAllCompleted();
        }
    }

    // requires lock
    private void updateStatusIfAllCompleted() {
        // status is DONE or FAILED depending on status of files
        boolean allFailed = true;
        // Returns without change while any file is neither DONE nor FAILED, so the set settles
        // only when the last file finishes; for example, DONE, FAILED, DONE yields DONE, and
        // FAILED, FAILED yields FAILED.
        for (FileTransfer fileTransfer : filesToTransfer.values()) {
            if (fileTransfer.getStatus() != FileTransfer.Status.DONE && fileTransfer.getStatus() != FileTransfer.Status.FAILED) {
                return;
            }
            allFailed &= (fileTransfer.getStatus() == FileTransfer.Status.FAILED);
        }
        // The controller gets the completion message only on DONE; an all-failed set gets none
        // here.
        if (allFailed) {
            this.status = Status.FAILED;
        } else {
            this.status = Status.DONE;
            // we are done, notify the controller
            String fileDoneDescription = "Cloud file transfer is complete";
            fileTransferSetController.notifyFileSetTransferred(fileDoneDescription);
        }
    }

    synchronized void notifyFileFailure(Exception exception) {
        // do not react if we are aborted
        if (status != Status.ABORTED) {
            if (this.exception == null) {
                this.exception = exception;
            } else {
                this.exception.addSuppressed(exception);
            }
            // In fail-fast mode the status is set to FAILED before the abort, so abortTransferSet
            // later returns false and notifyFileDone ignores files that finish afterwards.
            if (failJobOnSingleFileTransferFailure) {
                status = Status.FAILED;
                // abort the other transfers
                abortTransfers();
            } else {
                // Otherwise this failure may be the last file to finish, so completion is checked
                // here, even if no file had reported being in transfer.
                updateStatusIfAllCompleted();
            }
            // The controller hears about every failure that does not arrive after an abort, in
            // both modes.
            fileTransferSetController.notifyFileFailure(exception);
        }
    }

    synchronized void notifyTransferAborted() {
        // The ABORTED check means repeated aborts notify the controller only once; clearing
        // exception makes getException return null after an abort.
        if (status != Status.ABORTED) {
            status = Status.ABORTED;
            exception = null;
            String transferAbortedDescription = "Cloud file transfer was aborted.";
            fileTransferSetController.notifyAbortedStatus(transferAbortedDescription);
        }
    }

    public FileTransferSetControllerStrategy getFileTransferSetControllerStrategy() {
        return fileTransferSetController;
    }


    /*
     * Aborts all files of the set unless the set has already failed.
     */
    public boolean abortTransferSet() {
        // A set that is already FAILED, including one that failed in fail-fast mode, is left alone
        // and false is returned; any other status, even DONE, is marked ABORTED and its files are
        // aborted.
        if (status != Status.FAILED) {
            //abort the controller actions first ... then the actual uploads/downloads
            notifyTransferAborted();
            abortTransfers();
            return true;
        } else {
            return false;
        }
    }

    private void abortTransfers() {
        // The cast relies on the constructor's rule that every file is a FileTransferImpl.
        for (FileTransfer fileTransfer : filesToTransfer.values()) {
            ((FileTransferImpl) fileTransfer).abort();
        }
    }

    @Override
    public String toString() {
        return filesToTransfer.toString();
    }

}
