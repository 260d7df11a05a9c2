/*
 * Concrete DownloadException for a failed download. It only forwards the message, status and
 * optional cause to the base class.
 */
package com.zalvevio.api.clc.download;

public class DownloadFailureException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public DownloadFailureException(String message, DownloadStatus status) {
        super(message, status);
    }

    public DownloadFailureException(String message, DownloadStatus status, Throwable t) {
        super(message, status, t);
    }
}
