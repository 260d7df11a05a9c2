package com.zalvevio.api.clc.base.transfer;

import java.util.Collection;

/**
 * Represents a set of transfers (uploads or downloads) that need to be done, where the set is expected to be
 * transferred as a whole. This could be multiple files or multiple parts of the same file.
 */
public interface FileTransferSet {

    /**
     * Get the globalStatus of the download set. Globalstatus will be one of
     *
     * @return the globalStatus
     *
     * @see Status#NOT_STARTED
     * @see Status#IN_TRANSFER
     * @see Status#DONE
     * @see Status#ABORTED
     * @see Status#FAILED
     */
    Status getStatus();

    /**
     * The percentage of bytes transferred, if we have that information.
     *
     * @return The number of bytes transferred, as a fraction of the total number of bytes to transfer
     */
    double getPercentTransferred();

    /**
     * The files that are to be transferred
     */
    Collection<FileTransfer> getFilesToTransfer();

    /**
     * Get the last exception for the file transfer set, if any was thrown.
     */
    Exception getException();

    /**
     * Whole file Status
     */
    public enum Status {
        /**
         * Initial state, before any transfer in the set has started.
         */
        NOT_STARTED,
        IN_TRANSFER,
        /**
         * Terminal state; every transfer in the set completed.
         */
        DONE,
        ABORTED,
        /**
         * Terminal state; at least one transfer failed, see getException.
         */
        FAILED
    }

}
