package com.zalvevio.api.clc.refdata;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;

/**
 * Helper class for presenting download errors during download operations (e.g. via an alert dialog).
 */
public class ReferenceDataDownloadErrors {

    public static final String TITLE = "Download failed";

    /**
     * Uses the exception's own message as the dialog text, under the common TITLE.
     */
    public static void showDownloadError(Component parent, Exception ex) {
        showDownloadError(parent, ex.getMessage(), ex);
    }

    public static void showDownloadError(Component parent, String message, Exception ex) {
        ClcMessages.showError(parent, TITLE, message, ex, null);
    }
}
