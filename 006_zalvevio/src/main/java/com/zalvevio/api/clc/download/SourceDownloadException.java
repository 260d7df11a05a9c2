/*
 * Unchecked download failure carrying a DownloadStatus; HttpsDownload raises it for HTTP errors,
 * connection failures and an unopenable local file.
 */
package com.zalvevio.api.clc.download;

public class SourceDownloadException extends DownloadException {
    /** The serial version UID.*/
    private static final long serialVersionUID = 1L;

    public SourceDownloadException(String description, DownloadStatus status) {
        super(description,status);
    }

    public SourceDownloadException(String description, DownloadStatus status, Throwable e) {
        super(description,status,e);
    }
}
