package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HyperlinkHandler implements HyperlinkListener {
	final MessageDialog dialog;

	HyperlinkHandler(MessageDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * An activated link opens in the system browser, not inside the pane, and a failure is
	 * reported in an error dialog. Entering or leaving a link switches the cursor for the whole
	 * dialog.
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
			try {
				BrowserLauncher.openURL(e.getURL().toExternalForm());
			} catch (IOException ioe) {
				ClcMessages.showError(dialog, "Error", "Unable to open web-page", ioe, BugSubmission.CLC_URL);
			}
		} else if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
			dialog.setCursor(Cursor.getDefaultCursor());
		}
	}
}
