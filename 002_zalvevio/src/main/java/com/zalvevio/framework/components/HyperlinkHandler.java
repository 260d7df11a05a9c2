package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens activated links in the system browser, not inside the pane. While the pointer is over a
 * link, the whole dialog shows a hand cursor.
 */
class HyperlinkHandler implements HyperlinkListener {
    final JDialog dialog;

    HyperlinkHandler(JDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            try {
                BrowserLauncher.openURL(e.getURL().toExternalForm());
            } catch (IOException ex) {
                // An IOException from launching the browser is reported in an error dialog over
                // the dialog.
                ClcMessages.showError(dialog, "Error", "Unable to open web-page", ex, BugSubmission.CLC_URL);
            }
        } else if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
            dialog.setCursor(Cursor.getDefaultCursor());
        }
    }
}
