/*
 * Unchecked base for download errors. It carries a DownloadStatus together with the message and an
 * optional cause, so callers can branch on the status.
 */
package com.zalvevio.api.clc.download;

public abstract class DownloadException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private DownloadStatus status;

    public DownloadException(String message, DownloadStatus status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public DownloadException(String message, DownloadStatus status) {
        super(message);
        this.status = status;
    }

    public DownloadStatus getStatus() {
        return status;
    }
}
