/*
 * Runs the download stage of one reference-data item by passing each lifecycle call (progress,
 * cancel, suspend, resume, retry) to a ReferenceDataDownloadImplementor built from the request's
 * URL and checksum. The implementor reports back through an inner callback. That callback reads
 * and records partial downloads in the shared context and forwards failure, suspension and
 * cancellation to it. On success the runnable hands the same implementor to a
 * ReferenceDataItemImportRunnable and starts it through the context, so the downloaded file is
 * imported as the next stage.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.referencedata.ReferenceDataDownloadImplementor;

class ReferenceDataItemDownloadRunnable extends ReferenceDataItemDownloadRunnableBase {

    private final ReferenceDataDownloadImplementor downloader;

    public ReferenceDataItemDownloadRunnable(ReferenceDataItemDownloadRequest request, ReferenceDataItemDownloadContext context) {
        super(request, context);
        String url = request.getUrl();
        String md5sum = request.getMd5sum();
        ReferenceDataItemDownloadAsDownloadImplementorCallback cb = new ReferenceDataItemDownloadAsDownloadImplementorCallback();
        // The callback is built first because the implementor takes it at construction. It is an
        // inner class so its methods can reach this runnable's context and cleanup.
        this.downloader = new ReferenceDataDownloadImplementor(url, md5sum, context.getTempDirProvider(), cb);
    }

    @Override
    public String getDescription() {
        return downloader.getCurrentActivity();
    }

    @Override
    public double getProgress() {
        return downloader.getRelativeProgress();
    }

    @Override
    public void execute() throws Exception {
        downloader.download();
    }

    @Override
    public boolean cancel() {
        return downloader.abortDownload();
    }

    @Override
    public void cancelWhileSuspended() {
        // The base class throws here, but a suspended download only has to drop its partial state.
        cleanup();   //Nothing more to do, so just cleanup...
    }

    @Override
    public boolean suspend() {
        return downloader.suspendDownload();
    }

    @Override
    public void resume() throws Exception {
        downloader.resumeDownload();
    }

    @Override
    public void retry() throws Exception {
        downloader.retryDownload();
    }

    @Override
    public double getThisFractionOfTotalProgress() {
        // This is the download stage's share of the item's overall progress; the import stage
        // reports the remaining share.
        return 0.7;
    }

    private void cleanup() {
        downloader.cleanup();
    }

    private void onDownloadSucceeded() {
        // The implementor is handed on so the import stage can read the downloaded file and call
        // its cleanup when done.
        ReferenceDataItemImportRunnable importRunnable = new ReferenceDataItemImportRunnable(request, context, downloader);
        startNextRunnable(importRunnable);
    }

    private class ReferenceDataItemDownloadAsDownloadImplementorCallback implements ReferenceDataDownloadImplementor.Callback {

        @Override
        public String getPartialDownload(String url) {
            return context.getPartialDownload(url);
        }

        @Override
        public void putPartialDownload(String url, String absolutePath) {
            context.putPartialDownload(url, absolutePath);
        }

        @Override
        public void onSuccess() {
            onDownloadSucceeded();
        }

        @Override
        public void onValidationFailure() {
            cleanup(); //Partial download is invalid, so clean up as much as possible
            context.onFailure("Validation of downloaded file failed", null);
        }

        @Override
        public void onDownloadFailure(Exception e) {
            // Unlike onValidationFailure, no cleanup is called here, so partial data recorded
            // through putPartialDownload is left in place.
            context.onFailure("Download failed", e);
        }

        @Override
        public void onSuspended() {
            context.onSuspended();
        }

        @Override
        public void onCancelled() {
            context.onCancelled();
        }
    }
}
