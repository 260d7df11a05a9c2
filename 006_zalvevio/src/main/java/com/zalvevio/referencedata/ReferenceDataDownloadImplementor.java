/*
 * Downloads one reference-data file into a temporary directory, checks it against an expected MD5,
 * and reports the outcome through a Callback. download() picks a new or partly downloaded target
 * file. doResumeDownload then starts a FileDownloader on its own thread, which calls progress and
 * downloadStatus on this object as the listener. suspendDownload, abortDownload and resumeDownload
 * can come from other threads, and they coordinate with downloadStatus through flags guarded by
 * downloaderMutex. Once notifySuccess has started, suspend and abort are refused.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;

/**
 * Acts as the FileDownloader listener, so the downloader's own thread calls the status and
 * progress methods.
 */
public class ReferenceDataDownloadImplementor implements FileDownloader.Listener {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ReferenceDataDownloadImplementor.class);
    /**
     * Connection timeout passed to each new FileDownloader, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String url;
    private final String md5sum;
    private final TempDirProvider tempDirProvider;
    /**
     * Guards downloader, downloadSuccess, notifyingSuccess, abortNotifySuccess and the suspend and
     * abort requests, which both caller threads and the downloader thread read.
     */
    private final Object downloaderMutex = new Object();
    private final Callback callback;

    /**
     * Counts bytes read during MD5 validation so that getRelativeProgress can report validation as
     * progress. It is reset when a connection is made.
     */
    private AtomicLong bytesValidated = new AtomicLong(0);
    /**
     * Set only after a completed file passes MD5. Once set, resuming skips the download and goes
     * straight to the success notification.
     */
    private boolean downloadSuccess;
    private String currentActivity;
    private File tempDir;
    private File downloadedFile;
    /**
     * Decides whether a FAILED status deletes the temporary directory or keeps the partial file
     * for a later resume.
     */
    private boolean cleanupOnFailure = true;
    /**
     * Set by the first doResumeDownload; after that, setCleanupOnFailure throws.
     */
    private boolean downloaderStarted = false;

    private FileDownloader downloader;
    private long contentSize = 0;
    private long totalRead = 0;
    private boolean suspendRequested = false;
    private boolean abortRequested = false;
    /**
     * Set once the success notification begins; suspendDownload and abortDownload then return
     * false instead of interfering.
     */
    private boolean notifyingSuccess = false;
    /**
     * Set by abortDownload to suppress notifySuccess, and cleared by doResumeDownload.
     */
    private boolean abortNotifySuccess = false;
    private static final int MAX_RETRY_COUNT = 50;

    public ReferenceDataDownloadImplementor(String url, String md5sum, Callback callback) {
        this(url, md5sum, DefaultTempDirProvider.INSTANCE, callback);
    }

    public ReferenceDataDownloadImplementor(String url, String md5sum, TempDirProvider tempDirProvider, Callback callback) {
        this.url = url;
        this.md5sum = md5sum;
        this.tempDirProvider = tempDirProvider;
        this.callback = callback;
        currentActivity = "Preparing to download from " + url;
    }

    public void download() throws IOException {

        // The URL is percent-decoded before taking the last path segment, so a URL ending in
        // a%20b.zip is saved as "a b.zip".
        String fileName = new File(URLDecoder.decode(url, StandardCharsets.UTF_8)).getName();

        // Resume a partial download if one is registered for this url
        String partiallyDownloadedFile = callback.getPartialDownload(url);
        // A registered partial file is reused in place, and its parent becomes tempDir, so a later
        // cleanup deletes that folder.
        if (partiallyDownloadedFile != null) {
            downloadedFile = new File(partiallyDownloadedFile);
            tempDir = downloadedFile.getParentFile();
            currentActivity = "Resuming download of " + fileName;
        } else {
            try {
                tempDir = tempDirProvider.createTempDir();
                downloadedFile = new File(tempDir, fileName);
                // The path is registered before any bytes arrive, so an interrupted download can
                // be found and resumed on a later run.
                callback.putPartialDownload(url, downloadedFile.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.warn("Failed to create temporary directory", e);
                currentActivity = "Failed to create a temporary directory";
                throw e;
            }
        }

        // Recreates the folder in case a resumed partial path points to a directory that no longer
        // exists.
        downloadedFile.getParentFile().mkdirs();
        doResumeDownload();
    }

    private void doResumeDownload() {
        // Clears a previous suspend and abort suppression so that the new attempt can report
        // success again.
        suspendRequested = false;
        abortNotifySuccess = false;

        // Returns without doing anything if download() has not yet chosen a target file.
        if (downloadedFile == null) {
            return;
        }

        synchronized (downloaderMutex) {
            if (downloadSuccess)
                return; // Nothing more to do
            // A new downloader and a new retry strategy are created on every resume, so the retry
            // time limit restarts each time.
            downloader = new FileDownloader(url, downloadedFile.getAbsolutePath(), true, new DefaultRetryStrategy());
            downloader.setTimeout(TIMEOUT_MILLIS);
            currentActivity = "Downloading " + downloadedFile.getName();
            downloader.setListener(this);
            downloaderStarted = true;
            // Returns once the thread has started; results arrive later through downloadStatus.
            downloader.downloadInSeperateThread(false);
        }
    }

    /**
     * Checks for a file that was already validated. This happens when a suspend arrived during the
     * checksum, and in that case success is reported without downloading again.
     */
    public void resumeDownload() {
        boolean proceedToSuccess;
        synchronized (downloaderMutex) {
            proceedToSuccess = downloadSuccess;
        }
        if (proceedToSuccess) {
            notifySuccess();
        } else {
            doResumeDownload();
        }
    }

    public void retryDownload() {
        doResumeDownload();
    }

    /**
     * Returns false if success is already being reported. Otherwise it cancels the downloader, and
     * the CANCELLED or COMPLETED status then calls onSuspended.
     */
    public boolean suspendDownload() {
        synchronized (downloaderMutex) {
            if (notifyingSuccess) {
                return false;
            } else {
                suspendRequested = true;
            }
        }
        stopDownload(false);
        return true;
    }

    public void stopDownload() {
        stopDownload(false);
    }

    /**
     * Like suspendDownload, but the CANCELLED status that follows deletes the temporary files and
     * calls onCancelled. It also blocks any later success notification.
     */
    public boolean abortDownload() {
        synchronized (downloaderMutex) {
            if (notifyingSuccess) {
                return false;
            } else {
                abortRequested = true;
                abortNotifySuccess = true;
            }
        }
        stopDownload(false);
        return true;
    }

    /**
     * Cancels a running downloader; cleanup runs only when no downloader exists and cleanup is
     * true. With false, which every call here passes, a missing downloader means nothing happens.
     */
    private void stopDownload(boolean cleanup) {
        synchronized (downloaderMutex) {
            if (downloader != null) {
                downloader.cancel();
            } else if (cleanup) {
                cleanup();
            }
        }
    }

    /**
     * Receives the cumulative number of bytes read so far from the downloader thread.
     */
    public void progress(long totalRead) {
        this.totalRead = totalRead;
    }

    /**
     * Must be called before the first download attempt, because the flag is read when a FAILED
     * status arrives.
     */
    public void setCleanupOnFailure(boolean cleanupOnFailure) {
        if (downloaderStarted) throw new IllegalStateException("Too late to change cleanup-behaviour");
        this.cleanupOnFailure = cleanupOnFailure;
    }

    private void notifySuccess() {
        // Checking abortNotifySuccess and setting notifyingSuccess together under the lock means
        // an abort either wins before this point or is refused after it.
        synchronized (downloaderMutex) {
            if (abortNotifySuccess)
                return;
            notifyingSuccess = true;
        }
        // The callback is called outside the lock, so the callback can call back into stop or
        // abort without deadlocking.
        callback.onSuccess();
    }

    @Override
    public void downloadStatus(FileDownloader.FileDownloadStatus status) {
        switch (status) {
            case FAILED:
                Exception e;
                // Reads the exception before clearing the downloader. If the downloader is already
                // gone, a generic exception is passed instead.
                synchronized (downloaderMutex) {
                    if (downloader != null) {
                        e = downloader.getException();
                    } else {
                        e = new RuntimeException("Download failed and the downloader has been cleared");
                    }
                    downloader = null;
                }
                currentActivity = "Download failed: " + url;
                // When cleanup is off, the partial file and its registration stay in place so that
                // a later download() can resume them.
                if (cleanupOnFailure) {
                    cleanup();
                }
                callback.onDownloadFailure(e);
                break;
            case CONNECTED:
                // A new connection restarts validation counting and takes the size that
                // getRelativeProgress divides by.
                bytesValidated.set(0);
                contentSize = downloader.getContentSize();
                break;
            case CANCELLED:
                // The downloader is cleared first, so a later stopDownload does not cancel a
                // finished instance.
                synchronized (downloaderMutex) {
                    downloader = null;
                }
                if (abortRequested) {
                    currentActivity = "Download was cancelled";
                    cleanup();
                    callback.onCancelled();
                } else if (suspendRequested) {
                    currentActivity = "Download was paused";
                    callback.onSuspended();
                } else {
                    // Neither an abort nor a suspend was requested, so no callback is made.
                    LOGGER.warn("Downloader cancelled without reason");
                }
                break;
            case COMPLETED:
                currentActivity = "Validating";
                // The checksum is computed outside the lock because it reads the whole file;
                // suspends and aborts may arrive meanwhile and are checked afterwards.
                boolean md5Check = ReferenceDataDownloader.checkMD5(downloadedFile, md5sum, bytesValidated);
                boolean cancelled = false;
                boolean suspended = false;
                boolean validationError = false;
                synchronized (downloaderMutex) {
                    // A valid file is recorded even if an abort or suspend is reported below, so a
                    // later resumeDownload can skip the download.
                    if (md5Check) downloadSuccess = true;
                    if (abortRequested) {
                        cancelled = true;
                    } else if (suspendRequested) {
                        suspended = true;
                    } else if (!md5Check) {
                        validationError = true;
                    }
                    downloader = null;
                }
                if (cancelled) {
                    LOGGER.info("Was cancelled while computing checksum");
                    callback.onCancelled();
                } else if (suspended) {
                    LOGGER.info("Was suspended while computing checksum");
                    callback.onSuspended();
                } else if (validationError) {
                    currentActivity = "Validation of downloaded file failed. File was downloaded from " + url;
                    // The bad file is deleted so that the next attempt downloads it from scratch
                    // instead of appending to corrupt data.
                    if (!downloadedFile.delete()) {
                        LOGGER.info("Failed to delete file " + downloadedFile.getAbsolutePath());
                    }
                    synchronized (downloaderMutex) {
                        downloader = null;
                    }
                    callback.onValidationFailure();
                } else {
                    notifySuccess();
                }
                break;
        }
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Weights download at 90% and validation at 10% of the work. For example, contentSize 1000,
     * totalRead 1000 and bytesValidated 500 give (900 + 50) / 1000 = 0.95. It returns 0 until a
     * connection reports a size.
     */
    public double getRelativeProgress() {
        if (contentSize != 0) {
            double f = 0.9;
            double progress = ((f * totalRead) + ((1 - f) * bytesValidated.get())) / contentSize;
            return progress;
        } else {
            return 0;
        }
    }

    /**
     * Setting tempDir to null makes repeated calls do nothing. downloadedFile still points into
     * the deleted folder.
     */
    public void cleanup() {
        if (tempDir != null) {
            try {
                tempDirProvider.deleteTempDir(tempDir);
            } catch (IOException e) {
                LOGGER.warn("Failed to delete temporary file " + tempDir.getAbsolutePath());
            }
            tempDir = null;
        }
    }

    public File getDownloadedFile() {
        return downloadedFile;
    }

    /**
     * The owner's hooks: two store and look up partial-download paths by URL, and the on-methods
     * report the final or paused outcome of an attempt.
     */
    public interface Callback {
        /**
         * @param url
         * @return an absolute path to the partial donwload of this reference data folder
         */
        String getPartialDownload(String url);

        /**
         * Keeps track of the partially downloaded file on this reference data url.
         *
         * @param url
         * @param absolutePath
         */
        void putPartialDownload(String url, String absolutePath);

        void onSuccess();

        void onValidationFailure();

        void onDownloadFailure(Exception e);

        void onSuspended();

        void onCancelled();
    }

    /**
     * Reports no partial downloads and ignores every event, so each download starts in a new
     * temporary directory.
     */
    public static class EmptyCallback implements Callback {

        @Override
        public String getPartialDownload(String url) {
            return null;
        }

        @Override
        public void putPartialDownload(String url, String absolutePath) {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onValidationFailure() {
        }

        @Override
        public void onDownloadFailure(Exception e) {
        }

        @Override
        public void onSuspended() {
        }

        @Override
        public void onCancelled() {
        }
    }

    @Override
    public String toString() {
        // Calls getRelativeProgress, so the text shows live progress.
        return new ToStringBuilder(this)
                .append("url", url)
                .append("relativeProgress", getRelativeProgress())
                .toString();
    }

    /**
     * The limit is measured from when each retry strategy is created, that is, per call to
     * doResumeDownload.
     */
    private static final Duration MAX_DOWNLOAD_DURATION = Duration.ofHours(48);
    /**
     * Doubled before each wait, so the waits are 10 s, 20 s, 40 s and so on.
     */
    private static final Duration INITIAL_BACKOFF = Duration.ofMillis(5000);

    private class DefaultRetryStrategy implements FileDownloader.RetryStrategy {
        /**
         * get refuses further retries when this count is zero.
         */
        private int retryCount = 50;
        private LocalTime start = LocalTime.now();
        private Duration backoff = INITIAL_BACKOFF;

        @Override
        public boolean get(FileDownloader.DownloadError error) {

            // Returns true to retry and false to give up, and it blocks the downloader thread
            // while it waits.
            if (retryCount == 0) {
                return false;
            }
            if (!retryable(error)) {
                return false;
            }
            if (Duration.between(start, LocalTime.now()).compareTo(MAX_DOWNLOAD_DURATION) >= 0) {
                return false;
            }

            boolean suspendRequestedInitially = suspendRequested;

            // The flags are polled once per second during the wait, so an abort or suspend ends
            // the wait within about a second and prevents the retry.
            backoff = backoff.plus(backoff);
            long waitUntil = System.currentTimeMillis() + backoff.toMillis();
            while (System.currentTimeMillis() < waitUntil) {
                if (abortRequested || suspendRequested) {
                    return false;
                } else if (suspendRequestedInitially && !suspendRequested) {
                    return true;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Unexpected interruption", e);
                    }
                }
            }
            return true;
        }

        private boolean retryable(FileDownloader.DownloadError error) {
            switch (error.getErrorType()) {
                case HTTP:
                    int errorCode = error.getErrorCode();
                    // Only these HTTP codes are retried: 503, 504, 206 and an error code of -1.
                    return errorCode == 503 || errorCode == 504 || errorCode == 206 || errorCode == -1;
                case TIME_OUT:
                    return true;
                case IO:
                    return true;
                case FILE_CREATION:
                    return false;
                case UNKNOWN:
                    return true;
                case FTP:
                default:
                    return false;
            }
        }
    }
}
