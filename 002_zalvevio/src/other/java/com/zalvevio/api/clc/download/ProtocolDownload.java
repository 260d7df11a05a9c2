package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;

/**
 * One download by a protocol. download returns an int status on termination, result gives the
 * value of type T, and abort stops it.
 */
public interface ProtocolDownload<T> {

    int download(Activity activity);

    /**
     * Download into the given sub directory with the given file name. The default
     * implementation ignores both and delegates to {@link #download(Activity)}.
     *
     * @param activity Activity to be tracked and cancelled.
     * @param subDir Sub directory to place files.
     * @param fileName Filename of downloaded file.
     * @return Status of download on termination.
     */
    default int download(Activity activity, String subDir, String fileName) {
        return download(activity);
    }

    T result();

    String sourceLocation();

    /**
     * Abort download.
     *
     */
    void abort();
}
