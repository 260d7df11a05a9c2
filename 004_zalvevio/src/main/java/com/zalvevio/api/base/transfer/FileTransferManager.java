package com.zalvevio.api.base.transfer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;
import java.util.List;

/**
 * Class to hold logic of submitting file transfers
 * 
 */
public interface FileTransferManager {

    /**
     * Creates a file transfer and subscribes progress
     * 
     * @param localFileObject
     *            Local file.
     * @param clcCloudFileUrl
     * @param fileTransferDirection
     */
    public FileTransfer createFileTransfer(FileTransfer.Direction fileTransferDirection, File localFileObject, ClcCloudFileUrl clcCloudFileUrl);

    /**
     * Creates a file transfer set and subscribes progress
     * 
     * @param filesToTransfer
     * @param notifyProgress
     */
    public FileTransferSet createFileTransferSet(List<FileTransfer> filesToTransfer, boolean notifyProgress);

    /**
     * Creates a file transfer set and subscribes progress
     * 
     * @param filesToTransfer
     * @param notifyProgress
     * @param activity
     */
    public FileTransferSet createFileTransferSet(List<FileTransfer> filesToTransfer, boolean notifyProgress, Activity activity);

    /**
     * Submit set of files for transfer
     * @return final status of transfer
     */
    public FileTransferSet.Status submitFileTransferSet(FileTransferSet fileTransferSet) throws InterruptedException;
    
    
    /**
     * submitFileTransferSet returns only with a final status, so a set is stopped from outside
     * that call through this method.
     */
    public void stopFileTransferSet(FileTransferSet fileTransferSet);
    
    /**
     * Returns a new ClcCloudFileUrl stripped of internal file info (like UUIDs) but with suffix to the file name.
     * @param clcCloudFileUrl
     * @param suffix
     * @return new ClcCloudUrl without store info, path info and url info
     */
    public ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl clcCloudFileUrl, String suffix);
}
