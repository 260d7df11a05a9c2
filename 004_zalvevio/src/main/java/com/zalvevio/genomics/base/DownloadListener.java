/*
 * Callbacks for download lifecycle events; the shared NO_OP instance can be registered wherever a
 * listener must be supplied.
 */
package com.zalvevio.genomics.base;

public interface DownloadListener {
    public static final DownloadListener NO_OP = new NoOpDownloadListener();

    void onCompleted();

    void onResumed();

    void onRetry();

    void onFailed(String message, Exception ex);

    void onCancelled();

    void onSuspended();

}
