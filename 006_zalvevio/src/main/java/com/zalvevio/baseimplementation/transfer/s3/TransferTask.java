package com.zalvevio.baseimplementation.transfer.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.SyncProgressListener;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

/**
 * Runs one S3 upload or download for a FileTransferImpl and reports progress and the final status
 * (completed, aborted or failed) back to it. Run it once per instance, because the transferred
 * byte count is never reset.
 */
public class TransferTask implements Runnable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, TransferTask.class);
    private static final String TEMP_S3_SUFFIX = ".s3-temp";

    /**
     * The AmazonS3 transfer manager handling the file transfer
     */
    private TransferManager s3TransferManager;

    /**
     * The link to the file transfer implementation this class handles
     */
    private FileTransferImpl fileTransferImpl;

    /**
     * The direction (upload, download) of the file transfer
     */
    private final FileTransfer.Direction direction;

    /**
     * The local file to transfer from/to
     */
    private final File localFile;

    /**
     * The Mimetype to use on file when uploading to S3
     */
    private final String mimeType;

    /**
     * The bucketName to transfer to/from
     */
    private String bucketName;

    /**
     * The objectKey to transfer to/from
     */
    private String objectKey;

    /**
     * The current number of transferred bytes
     */
    private volatile long totalBytesTransferred = 0;

    /**
     * The temporary file created to download the S3 file to while transferring.
     * This file is used to avoid clients to fail because of the file existing but only containing partial data.
     */
    private File tempFile;

    /**
     * Indicates if the s3 transfer is a folder instead of a <code>File</code>
     */
    private boolean downloadFolder;

    TransferTask(TransferManager s3TransferManager, FileTransferImpl fileTransferImpl) {
        this(s3TransferManager, fileTransferImpl, false);
    }

    /**
     * When dowloadFolder is true and the direction is DOWNLOAD, objectKey is used as a key prefix
     * and the objects under it are written straight into localFile as a directory, with no
     * temporary file. Any RuntimeException from parsing the resource is rethrown with the resource
     * in the message, so a bad URL fails at construction rather than in run.
     */
    TransferTask(TransferManager s3TransferManager, FileTransferImpl fileTransferImpl, boolean dowloadFolder) {
        this.s3TransferManager = s3TransferManager;
        this.fileTransferImpl = fileTransferImpl;
        this.localFile = fileTransferImpl.getLocalFile();
        this.mimeType = fileTransferImpl.getMimeType();
        ClcCloudFileUrl clcCloudFileUrl = fileTransferImpl.getClcCloudFileUrl();
        String resource = clcCloudFileUrl.getResource();
        try {
            AmazonS3URI amazonS3URI = new AmazonS3URI(resource);
            bucketName = amazonS3URI.getBucket();
            objectKey = amazonS3URI.getKey();
        } catch (RuntimeException e) {
            throw new RuntimeException("The given ClcCloudFileUrl does not contain a valid s3-url. Resource is: " + resource, e);
        }
        this.direction = fileTransferImpl.getDirection();
        this.downloadFolder = dowloadFolder;
    }

    /**
     * Move a completed S3 file to the actual local file
     *
     * @param tempFile temporary file the file was downloaded to
     * @throws IOException unable to move or cleanup temporary local file
     */
    private void moveTempFileToLocalFile(File tempFile) throws IOException {
        LOGGER.debug("Moving file from {} to {} as the download from S3 is now completed.", tempFile.getAbsolutePath(), localFile.getAbsolutePath());
        // The parent is the per-download ".s3-temp" directory created in run. It must be empty
        // after the move, or Files.delete throws and the IOException reaches run's handler.
        File tempParentFile = tempFile.getParentFile();
        // REPLACE_EXISTING overwrites a local file that already exists, so localFile only ever
        // changes once the download is complete.
        Path movedToPath = Files.move(tempFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.debug("Moved file {} to {}.", localFile.getAbsolutePath(), movedToPath.toAbsolutePath());
        Files.delete(tempParentFile.toPath());
    }

    /**
     * Cleanup local files created while downloading S3 file to local file.
     * This cleanup is run asynchronously in a separate thread.
     *
     * @param tempFile the temporary file created during download
     */
    private void cleanupLocalFilesAsync(File tempFile) {
        // Retries up to 60 times, one second apart. Each pass truncates both files to zero length;
        // opening a PrintWriter on a path also creates the file if it is absent. The loop ends
        // once the temporary file is empty or gone, since File.length() returns 0 for a missing
        // file.
        Thread cleanupThread = new Thread() {
            @Override
            public void run() {
                try {
                    int attempts = 0;
                    int maxAttempts = 60; // give up after 60 attempts, one per second
                    // truncate both files until the temporary file is empty
                    while (attempts < maxAttempts && tempFile.length() > 0) {
                        new PrintWriter(localFile).close();
                        new PrintWriter(tempFile).close();
                        attempts++;
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    LOGGER.warn("Unable to cleanup local files created during cloud file transfer", e);
                }
            }
        };
        cleanupThread.start();
    }

    FileTransferImpl getFileTransferImpl() {
        return fileTransferImpl;
    }

    /**
     * Constructs a progress listener and configures it to work for the provided size in bytes.
     * If the provided size is not positive, no progress will be reported to the FileTransfer instance
     *
     * @param transferSizeInBytes the size in bytes of the transfer
     * @return the progress listener
     */
    private ProgressListener getProgressListener(final long transferSizeInBytes) {
        // A transferSizeInBytes of 0 or less (a folder download, or an empty upload) skips
        // reporting and avoids dividing by zero. Example: 25,000,000 bytes transferred of
        // 100,000,000 reports 25.0 percent.
        return new SyncProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                ProgressEventType progressEventType = progressEvent.getEventType();
                LOGGER.debug("ProgressEventType: " + progressEventType);

                // don't report progress on canceled or failed transfers
                if (!ProgressEventType.TRANSFER_CANCELED_EVENT.equals(progressEventType)
                        && !ProgressEventType.TRANSFER_FAILED_EVENT.equals(progressEventType)) {
                    if (transferSizeInBytes > 0) {
                        synchronized (this) {

                            long totalBytesTransfered = addBytesTransferred(progressEvent.getBytesTransferred());
                            double transferProgress = (totalBytesTransfered * 100.0) / (double) transferSizeInBytes;
                            LOGGER.debug("Progress: {} percent transferred of {} ({} of {} bytes transferred)", String.valueOf(transferProgress), fileTransferImpl.getDescription(), String.valueOf(totalBytesTransfered), String.valueOf(transferSizeInBytes));
                            fileTransferImpl.setPercentTransferred(transferProgress);
                        }
                    }
                }
            }
        };
    }

    /**
     * += on a volatile field is not atomic, so the read-modify-write is synchronized on the task.
     * Events arrive with per-event byte deltas, which are summed here.
     */
    private synchronized long addBytesTransferred(long bytesTransferred) {
        totalBytesTransferred += bytesTransferred;
        return totalBytesTransferred;
    }

    /**
     * The cast follows the direction the transfer was created with. Only Download.abort declares
     * IOException, and that is logged rather than rethrown.
     */
    private void abort(Transfer transfer) {
        switch (direction) {
            case UPLOAD:
                LOGGER.info("Transfer of '" + localFile + "' to bucketName '" + bucketName + "' and objectKey '" + objectKey + "' was aborted.");
                ((Upload)transfer).abort();
                break;
            case DOWNLOAD:
                try {
                    LOGGER.info("Transfer of bucketName '" + bucketName + "' and objectKey '" + objectKey + "' to '" + localFile + "' was aborted.");
                    ((Download)transfer).abort();
                } catch (IOException ioe) {
                    LOGGER.error("Unable to abort download of " + localFile + " to bucketName " + bucketName + " and objectKey " + objectKey, ioe);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        Transfer transfer = null;
        try {
            LOGGER.info("Executing TransferTask: {}", fileTransferImpl.getDescription());

            long transferSizeInBytes;
            switch (direction) {
                case UPLOAD:
                    transferSizeInBytes = localFile.length();
                    PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, localFile);

                    // Set some default mimeTypes
                    ObjectMetadata metadata = new ObjectMetadata();
                    // An explicit mimeType always wins. The extension fallback only applies when
                    // it is null. Example: "report.csv.gz" gets text/csv plus Content-Encoding
                    // gzip.
                    metadata.setContentType(mimeType);
                    if (mimeType == null) {
                        if (objectKey.endsWith(".pdf.gz") || objectKey.endsWith(".pdf")) {
                            metadata.setContentType("application/pdf");
                        } else if (objectKey.endsWith(".csv.gz") || objectKey.endsWith(".csv")) {
                            metadata.setContentType("text/csv");
                        }
                    }
                    // Set for every ".gz" key, whatever the content type.
                    if (objectKey.endsWith(".gz")) {
                        metadata.setHeader("Content-Encoding", "gzip");
                    }
                    request.setMetadata(metadata);
                    transfer = s3TransferManager.upload(request);
                    break;
                case DOWNLOAD:
                    if (downloadFolder) {
                        // Folder size is unknown, so no progress is reported
                        transferSizeInBytes = -1L;
                        transfer = s3TransferManager.downloadDirectory(bucketName, objectKey, localFile);
                        break;
                    }
                    // Download into a temporary directory next to the local file
                    Path tempDirectoryPath = Files.createDirectory(Paths.get(localFile.getAbsolutePath().concat(TEMP_S3_SUFFIX)));
                    Path tempFilePath = Paths.get(tempDirectoryPath.toString(), localFile.getName() + TEMP_S3_SUFFIX);
                    tempFile = Files.createFile(tempFilePath).toFile();
                    LOGGER.debug("Downloading S3 file to {}. Will be moved to {} once download is completed.", tempFile.getAbsolutePath(), localFile.getAbsolutePath());
                    // This extra metadata request gives the size for progress reporting. A missing
                    // object surfaces here as an AmazonS3Exception with status 404.
                    transferSizeInBytes = s3TransferManager.getAmazonS3Client().getObjectMetadata(bucketName, objectKey).getContentLength();
                    transfer = s3TransferManager.download(bucketName, objectKey, tempFile);
                    break;

                default:
                    throw new RuntimeException("Illegal 'direction' " + direction + " on FileTransfer " + fileTransferImpl);
            }
            fileTransferImpl.setInTransferStatus();
            transfer.addProgressListener(getProgressListener(transferSizeInBytes));
            // Blocks until the transfer ends. Interrupting this thread raises
            // InterruptedException, and client or service errors come out as the runtime
            // exceptions caught below.
            transfer.waitForCompletion();

            if (direction.equals(FileTransfer.Direction.DOWNLOAD)
                    && !downloadFolder) {
                // The move happens only after a successful wait, so localFile never holds partial
                // data.
                moveTempFileToLocalFile(tempFile);
            }
            fileTransferImpl.setTransferCompletedStatus();
        } catch (InterruptedException ce) {
            fileTransferImpl.setTransferAbortStatus();
            abort(transfer);
            cleanupLocalFilesAsync(tempFile);

        } catch (IOException e) {
            LOGGER.warn("Exception occurred in S3 transfer: {}, message: {}", fileTransferImpl.getDescription(), e.getMessage());
            LOGGER.debug("Stacktrace for Exception occurred in S3 transfer", e);
            fileTransferImpl.setFailedStatus(e);
        } catch (AmazonS3Exception e) {
            // A not-found object is logged at info and other S3 errors at warn. Both still mark
            // the transfer as failed.
            if (e.getStatusCode() == 404) {
                LOGGER.info("S3 transfer resulted in not found: {}, message: {}", fileTransferImpl.getDescription(), e.getMessage());
            } else {
                LOGGER.warn("Exception occurred in S3 transfer: {}, message: {}", fileTransferImpl.getDescription(), e.getMessage());
            }
            // The S3 error code becomes the message of the wrapping exception passed to the
            // status.
            fileTransferImpl.setFailedStatus(new RuntimeException(e.getErrorCode(), e));
        } catch (AmazonServiceException e) {
            LOGGER.warn("Exception occurred in S3 transfer: {}, message: {}", fileTransferImpl.getDescription(), e.getMessage());
            LOGGER.debug("Stacktrace for Exception occurred in S3 transfer", e);
            fileTransferImpl.setFailedStatus(new RuntimeException(e.getErrorCode(), e));
        } catch (RuntimeException e) {
            LOGGER.warn("Exception occurred in S3 transfer: {}, message: {}", fileTransferImpl.getDescription(), e.getMessage());
            LOGGER.debug("Stacktrace for Exception occurred in S3 transfer", e);
            fileTransferImpl.setFailedStatus(e);
        }
    }
}
