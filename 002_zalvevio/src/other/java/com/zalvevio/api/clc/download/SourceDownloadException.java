/*
 * A DownloadException subtype for failures tied to a source; both constructors pass the message,
 * status and optional cause straight to the superclass.
 */
package com.zalvevio.api.clc.download;

public class SourceDownloadException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public SourceDownloadException(final String message,
            final DownloadStatus status) {
        super(message, status);
    }

    public SourceDownloadException(final String message,
            final DownloadStatus status, final Throwable cause) {
        super(message, status, cause);
    }
}
