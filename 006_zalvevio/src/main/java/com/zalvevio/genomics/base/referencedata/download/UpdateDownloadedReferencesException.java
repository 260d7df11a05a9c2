/*
 * Checked exception for failures while updating downloaded references, with an optional cause.
 */
package com.zalvevio.genomics.base.referencedata.download;

public class UpdateDownloadedReferencesException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateDownloadedReferencesException(String message, Throwable cause) {
        super(message, cause);
    }
    public UpdateDownloadedReferencesException(String message) {
        super(message);
    }
}
