package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;

/**
 * API to be implemented by any cloud file provider
 */
public interface CloudFileProvider {

    /**
     * Transfer a set of files. This call is blocking until all downloads have finished.
     * 
     * If all files were transferred without errors, the status of all FileTransfers was updated from TRANSFER_NOT_STARTED to IN_TRANSFER and then to TRANSFER_COMPLETED.
     * If a file transfer failed, the status of all FileTransfers will be set to failed.
     * 
     * @param fileTransferSet The file transfers to complete
     * @return Status.ABORTED if it was cancelled, Status.FAILED if one or more transfers failed and Status.DONE if all transfers were transferred.
     * @throws InterruptedException 
     */
    FileTransferSet.Status submitFileTransferSet(FileTransferSet fileTransferSet) throws InterruptedException;

    /**
     * Transfer a set of files. This call is only needed if also downloading folders. 
     * This call is blocking until all downloads have finished.
     * 
     * If all files were transferred without errors, the status of all FileTransfers was updated from TRANSFER_NOT_STARTED to IN_TRANSFER and then to TRANSFER_COMPLETED.
     * If a file transfer failed, the status of all FileTransfers will be set to failed.
     * 
     * @param folderTransferSet The file transfers to complete
     * @return Status.ABORTED if it was cancelled, Status.FAILED if one or more transfers failed and Status.DONE if all transfers were transferred.
     * @throws InterruptedException 
     */
    FileTransferSet.Status submitFolderTransferSet(FileTransferSet folderTransferSet) throws InterruptedException;    

    /**
     * Add a suffix to a file url
     * 
     * @param clcCloudFileUrl The url to have a suffix added
     * @param suffix The suffix to add
     * @return The modified output object, or the same object if a suffix could not be added.
     */
    ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl clcCloudFileUrl, String suffix);

    /**
     * Return the protocol that this provider implements.
     * @return A String containing the protocol for this cloud file provider
     */
    String getProtocol();

    /**
     * Get the filename for a ClcCloudFileUrl.
     * 
     */
    String getFileName(ClcCloudFileUrl cloudFileUrl);
}
