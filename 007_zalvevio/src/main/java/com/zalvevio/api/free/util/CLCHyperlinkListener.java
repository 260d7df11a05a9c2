/*
 * Handles hyperlink events for a dialog. Activating a link opens its URL in the browser through
 * BrowserLauncher, and shows an error message over the dialog if that fails. Entering or leaving a
 * link switches the dialog's cursor between the hand cursor and the default cursor.
 */
package com.zalvevio.api.free.util;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Cursor;
import java.awt.Dialog;
import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Class for handling events from clickable hyperlinks.
 */
public class CLCHyperlinkListener implements HyperlinkListener {

	private Dialog parentDialog;
		    	
	/**
	 * Only the dialog is kept, as the parent for error messages and as the component whose cursor
	 * changes.
	 */
	public CLCHyperlinkListener(WorkbenchManager manager, Dialog dialog){
		this.parentDialog = dialog;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e){
		// Event types other than these three are ignored.
		if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)){
			try {
				BrowserLauncher.openURL(e.getURL().toExternalForm());
			} catch (IOException e1) {
				String errorMsg = "Unable to open web-page";
				ClcMessages.showError(parentDialog,"Error",errorMsg, e1, BugSubmission.CLC_URL);
			}
			
		} else if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)){
			parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)){
			parentDialog.setCursor(Cursor.getDefaultCursor());
		}
	}
}
