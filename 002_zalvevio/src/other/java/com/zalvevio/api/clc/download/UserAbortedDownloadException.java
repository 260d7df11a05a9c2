/*
 * A SourceDownloadException subtype for a download the user aborted, so handlers catching
 * SourceDownloadException also receive it; its constructors only forward their arguments.
 */
package com.zalvevio.api.clc.download;

public class UserAbortedDownloadException extends SourceDownloadException {

    private static final long serialVersionUID = 1L;

    public UserAbortedDownloadException(final String message,
            final DownloadStatus status) {
        super(message, status);
    }

    public UserAbortedDownloadException(final String message,
            final DownloadStatus status, final Throwable cause) {
        super(message, status, cause);
    }
}
