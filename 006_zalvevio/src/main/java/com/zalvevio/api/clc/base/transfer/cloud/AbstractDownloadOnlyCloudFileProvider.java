/*
 * Runs single-file downloads for providers that can only download. submitFileTransfer checks the
 * transfer's direction and url prefix, parses the url into a URI, asks the subclass for a Runnable
 * downloader and submits it to the download thread pool from CloudFileTransferTools.
 * AbstractDownloader gives subclasses a run method that moves the FileTransferImpl through its
 * in-transfer, completed or failed statuses around their own download step.
 */
package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.impl.CloudFileTransferTools;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base class for download-only cloud file providers.
 */
public abstract class AbstractDownloadOnlyCloudFileProvider extends AbstractCloudFileProvider {

    /**
     * Submit a file transfer to be performed, asynchronously.
     * @param fileTransfer The file transfer details that needs to be checked
     * @return A future for the submitted download task.
     */
    protected Future<?> submitFileTransfer(FileTransfer fileTransfer) {
        final String protocol = getProtocol();
        FileTransfer.Direction direction = fileTransfer.getDirection();
        // Only DOWNLOAD passes; an upload transfer fails at once with
        // UnsupportedOperationException instead of being queued.
        if (FileTransfer.Direction.DOWNLOAD != direction) {
            throw new UnsupportedOperationException("Unsupported direction for transfer for " + protocol + ":" + direction);
        }

        ClcCloudFileUrl clcCloudFileUrl = fileTransfer.getClcCloudFileUrl();
        String underlyingUrl = clcCloudFileUrl.getResource();
        if (!underlyingUrl.startsWith(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol: expected " + protocol + ", got url " + underlyingUrl);
        }

        URI uri;
        try {
            uri = new URI(underlyingUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid url for " + protocol + ": " + underlyingUrl, e);
        }

        // The cast means every transfer passed in must be a FileTransferImpl; any other
        // FileTransfer type throws ClassCastException here.
        Runnable downloader = createDownloader((FileTransferImpl)fileTransfer, uri);

        ThreadPoolExecutor downloaderPool = CloudFileTransferTools.getDownloadExecutorThreadPool();
        Future<?> future = downloaderPool.submit(downloader);
        return future;
    }

    protected abstract Runnable createDownloader(FileTransferImpl fileTransfer, URI uri) throws IllegalArgumentException;

    protected static abstract class AbstractDownloader implements Runnable {
        protected final FileTransferImpl fileTransfer;
        public AbstractDownloader(FileTransferImpl fileTransfer) {
            this.fileTransfer = fileTransfer;
        }

        @Override
        public void run() {
            boolean transferComplete = false;
            try {
                fileTransfer.setInTransferStatus();
                transferComplete = download();
            } catch (Exception e) {
                fileTransfer.setFailedStatus(e);
            } finally {
                // Completed status is set only when download returned true without throwing; a
                // false return leaves this method setting neither completed nor failed status.
                if (transferComplete) {
                    fileTransfer.setTransferCompletedStatus();
                }
            }
        }

        protected abstract boolean download() throws Exception;
    }

}
