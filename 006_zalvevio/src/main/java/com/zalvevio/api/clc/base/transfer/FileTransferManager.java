package com.zalvevio.api.clc.base.transfer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;
import java.util.List;

/**
 * Creates file transfers and runs sets of them to completion. Which directions and protocols are
 * handled depends on the implementation; unsupported ones give null from createFileTransfer rather
 * than an exception.
 */
public interface FileTransferManager {
    /**
     * Create a file transfer, based on a local file and a local file url.
     * 
     * @param direction The direction of the file transfer: upload or download
     * @param clcFile The file to download or upload.
     * @param clcCloudFileUrl The url object to be used
     * @return A file transfer object, or null if the direction is not enabled or the protocol is not supported.
     */
    default FileTransfer createFileTransfer(FileTransfer.Direction direction, File clcFile, ClcCloudFileUrl clcCloudFileUrl) {
        // A null suffix means the file name is used unchanged. Implementations of the
        // four-argument method must therefore accept null here.
        return createFileTransfer(direction, clcFile, clcCloudFileUrl, null);
    }
    
    /**
     * Create a file transfer, based on a local file and a local file url. For file downloads, allows using a suffix for the file.
     * 
     * @param direction The direction of the file transfer: upload or download
     * @param clcFile The file to download or upload.
     * @param clcCloudFileUrl The url object to be used
     * @param suffix The suffix to add to the filename, if applicable. For upload, no suffix will be applied
     * @return A file transfer object, or null if the direction is not enabled or the protocol is not supported.
     */
    FileTransfer createFileTransfer(FileTransfer.Direction direction, File clcFile, ClcCloudFileUrl clcCloudFileUrl, String suffix);
    
    /**
     * Create a file transfer set.
     * @param filesToTransfer
     * @param deleteTmpFilesOnFailure
     */
    FileTransferSet createFileTransferSet(List<FileTransfer> filesToTransfer, boolean deleteTmpFilesOnFailure);
    
    /**
     * Create a file transfer set with activity.
     * @param filesToTransfer
     * @param deleteTmpFilesOnFailure
     * @param activity
     */
    FileTransferSet createFileTransferSet(List<FileTransfer> filesToTransfer, boolean deleteTmpFilesOnFailure, Activity activity);
    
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
     * Transfer a set of files. This call is blocking until all downloads have finished.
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
     * Stop all blocking tasks and transfers for this transfer set
     * 
     * @param fileTransferSet
     */
    void stopFileTransferSet(FileTransferSet fileTransferSet);
    
    /**
     * Add a suffix to a file url
     * 
     * @param clcCloudFileUrl The url to have a suffix added
     * @param suffix The suffix to add
     * @return The modified output object, or the same object if a suffix could not be added.
     */
    ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl clcCloudFileUrl, String suffix);
    
    /**
     * Get the filename for a ClcCloudFileUrl.
     * 
     */
    String getFileName(ClcCloudFileUrl cloudFileUrl);
    
    /**
     * Returns true if this transfer supports the requested protocol
     * @param protocol
     */
    boolean supportsProtocol(String protocol);

}
