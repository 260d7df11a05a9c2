/*
 * Runs a reference-data download as a ClcProcess, passing the process's run, suspend, resume,
 * abort and stop calls to a ReferenceDataDownloadImplementor. The implementor's callback outcomes
 * are turned back into termination reasons and process state. terminateOnFail decides whether a
 * failed transfer ends the process and deletes the partial data, or suspends the process so the
 * transfer can be resumed. Partial-download lookup and storage are empty hooks that return
 * nothing, so every run starts in a new temporary directory unless a subclass overrides them.
 * checkMD5 is also used by the implementor to validate finished files.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;

/**
 * A process for downloading of reference data files
 */
public class ReferenceDataDownloader extends ClcProcess implements OutputReference {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ReferenceDataDownloader.class);
    /**
     * When the URL-and-checksum constructor is used, a failure suspends the process instead of
     * ending it.
     */
    private static final boolean DEFAULT_TERMINATE_ON_FAIL = false;

    private final ReferenceDataDownloadImplementor downloadImplementor;
    private final String url;
    private final boolean terminateOnFail;


    public ReferenceDataDownloader(ApplicationContext appContext, OnlineReferenceDataFile latestVersion, boolean terminateOnFail) {
        this(appContext, latestVersion.getLink(), latestVersion.getChecksum(), DefaultTempDirProvider.INSTANCE, terminateOnFail);
    }

    public ReferenceDataDownloader(ApplicationContext appContext, OnlineReferenceDataFile latestVersion, TempDirProvider tempDirProvider, boolean terminateOnFail) {
        this(appContext, latestVersion.getLink(), latestVersion.getChecksum(), tempDirProvider, terminateOnFail);
    }

    public ReferenceDataDownloader(ApplicationContext appContext, String url, String md5sum) {
        this(appContext, url, md5sum, DefaultTempDirProvider.INSTANCE, DEFAULT_TERMINATE_ON_FAIL);
    }

    public ReferenceDataDownloader(ApplicationContext appContext, String url, String md5sum, TempDirProvider tempDirProvider, boolean terminateOnFail) {
        super(appContext, "Download reference data " + url);
        this.url = url;

        ReferenceDataDownloaderProcessCallback callback = new ReferenceDataDownloaderProcessCallback();
        this.downloadImplementor = new ReferenceDataDownloadImplementor(url, md5sum, tempDirProvider, callback);
        // terminateOnFail also controls whether a failed transfer deletes its temporary directory.
        // It must be set here, before run starts the downloader.
        downloadImplementor.setCleanupOnFailure(terminateOnFail);
        this.terminateOnFail = terminateOnFail;
    }

    @Override
    public void run() {
        try {
            // Returns after the download thread starts. An IOException means the temporary
            // directory could not be created.
            downloadImplementor.download();
        } catch (IOException e) {
            setTerminationReason(TerminationReason.ERROR_OCCURRED);
            // Calls the parent's doStop directly, because no downloader exists yet to abort.
            super.doStop();
        }
    }

    @Override
    public void doSuspend() {
        downloadImplementor.suspendDownload();
        super.doSuspend();
    }

    @Override
    public void doResume() {
        downloadImplementor.resumeDownload();
        super.doResume();
    }


    @Override
    public void doAbort() {
        downloadImplementor.abortDownload();
        super.doAbort();
    }

    /**
     * Stopping for any reason other than normal completion aborts the implementor, and the aborted
     * download's temporary files are deleted when its cancellation is reported. After success,
     * onSuccess sets FINISHED_NORMALLY first, so only stopDownload runs and the file is kept.
     */
    @Override
    public void doStop() {
        TerminationReason terminatedReason = getTerminatedReason();
        if (terminatedReason != TerminationReason.FINISHED_NORMALLY) {
            downloadImplementor.abortDownload();
        } else {
            downloadImplementor.stopDownload();
        }
        super.doStop();
    }

    /**
     * Reads the whole file in 8 KiB chunks and adds each chunk's length to bytesValidated, so
     * progress keeps moving during validation. It returns false on any read error or missing MD5
     * support. The comparison is case-sensitive against lowercase hex, so an uppercase expected
     * value never matches.
     */
    public static boolean checkMD5(File file, String expectedMd5, AtomicLong bytesValidated) {
        boolean result = false;

        //Now check MD5 value
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);

            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) > 0) {
                md.update(buffer, 0, n);
                bytesValidated.addAndGet(n);
            }
            byte[] digest = md.digest();
            String hexDigest = new String(Hex.encodeHex(digest));
            result = hexDigest.equals(expectedMd5);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("MD5 algorithm is missing", e);
        } catch (IOException e) {
            LOGGER.info("Failed to read file " + file.getAbsolutePath());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore!
                }
            }
        }
        return result;

    }

    /**
     * Marks the process as suspended without the overridden doSuspend, which would ask the
     * implementor to suspend again.
     */
    private void superSuspend() {
        super.doSuspend();
    }

    private class ReferenceDataDownloaderProcessCallback implements ReferenceDataDownloadImplementor.Callback {

        @Override
        public String getPartialDownload(String url) {
            return ReferenceDataDownloader.this.getPartialDownload(url);
        }

        @Override
        public void putPartialDownload(String url, String absolutePath) {
            ReferenceDataDownloader.this.putPartialDownload(url, absolutePath);
        }

        @Override
        public void onSuccess() {
            setTerminationReason(TerminationReason.FINISHED_NORMALLY);
            doStop();
        }

        @Override
        public void onValidationFailure() {
            // Leads to doStop, which aborts the implementor. The invalid file was already deleted.
            setTerminationReason(TerminationReason.ERROR_OCCURRED);
            doStop();
        }

        @Override
        public void onDownloadFailure(Exception e) {
            setTerminationReason(TerminationReason.ERROR_OCCURRED);
            // With terminateOnFail the implementor has already deleted its temporary directory. A
            // process that is already done only needs its temporary files removed.
            if (terminateOnFail) {
                doStop();
            } else if (isDone()) {
                cleanTempDirectory();
            } else {
                // Keep the partial download so the process can be resumed later
                superSuspend();
            }
        }

        /**
         * An abort has already been handled by doAbort, so nothing more is done.
         */
        @Override
        public void onCancelled() {
        }

        @Override
        public void onSuspended() {
            // The implementor has confirmed the pause, so only the process state is updated.
            superSuspend();
        }
    }

    /**
     * Does nothing here, so partial downloads are not remembered unless a subclass overrides it.
     */
    protected void putPartialDownload(String url, String absolutePath) {
    }

    protected String getPartialDownload(String url) {
        return null;
    }

    /**
     * Deletes the implementor's temporary directory; the overridden cleanup below does not do
     * this.
     */
    public void cleanTempDirectory() {
        downloadImplementor.cleanup();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    @Override
    public boolean isStoppable() {
        return true;
    }

    @Override
    public int getProgress() {
        // Truncates toward zero, so 0.955 becomes 95.
        return (int) (100.0 * downloadImplementor.getRelativeProgress());
    }

    @Override
    public String getDescription() {
        return "Download reference data";
    }

    public String getStatusDescription() {
        return downloadImplementor.getCurrentActivity();
    }

    public String getDescToolTip() {
        return "Downloading " + url;
    }

    public File getDownloadedFile() {
        return downloadImplementor.getDownloadedFile();
    }

    @Override
    public List<String> getMessages(ApplicationContext appContext) {
        // On error, the implementor's last activity text, such as the failure or validation
        // message, is shown as the process message.
        if (getTerminatedReason() == TerminationReason.ERROR_OCCURRED) {
            String currentActivity = downloadImplementor.getCurrentActivity();
            return CreateList.of(currentActivity);
        } else {
            return Collections.emptyList();
        }
    }
}
