/*
 * Gives every DownloadListener callback an empty body, so each notification sent to it, failures
 * and cancellations included, has no effect.
 */
package com.zalvevio.genomics.base;

/**
 * The listener behind {@link DownloadListener#NO_OP}: it ignores every notification.
 */
class NoOpDownloadListener implements DownloadListener {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onFailed(String message, Exception ex) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuspended() {
    }
}
