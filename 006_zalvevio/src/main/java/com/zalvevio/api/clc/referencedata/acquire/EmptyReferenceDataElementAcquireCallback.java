package com.zalvevio.api.clc.referencedata.acquire;

/**
 * A {@link ReferenceDataElementAcquireCallback} implementation which does nothing. This implementation is
 * useful when a no-op callback is needed.
 */
public class EmptyReferenceDataElementAcquireCallback implements ReferenceDataElementAcquireCallback {

    /**
     * The download succeeded.
     * 
     */
    public void onSuccess() {
    }

    /**
     * The download was cancelled.
     * 
     */
    public void onCancelled() {
    }

    /**
     * The download failed.
     * 
     * @param failureMessage
     *            An explanation of why the acquisition failed (can be displayed to user).
     * @param e
     *            Exception that made the acquisition fail (can be helpful for logging).
     */
    public void onFailure(final String failureMessage, final Exception e) {
    }
}
