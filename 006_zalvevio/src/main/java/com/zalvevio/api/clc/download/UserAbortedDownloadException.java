/*
 * Subtype of SourceDownloadException that adds no state; both constructors pass message, status
 * and optional cause straight through.
 */
package com.zalvevio.api.clc.download;

public class UserAbortedDownloadException extends SourceDownloadException {
    /** The serial version UID.*/
    private static final long serialVersionUID = 1L;

    public UserAbortedDownloadException(String s, DownloadStatus status) {
        super(s, status);
    }

    public UserAbortedDownloadException(String string, DownloadStatus status, Throwable e) {
        super(string, status, e);
    }
}
