/*
 * Help secondary viewer that, when activated, opens its content in an external web browser instead
 * of showing it inside the help window.
 */
package com.zalvevio.api.common.help;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.sun.java.help.impl.JHSecondaryViewer;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class HelpSecondaryViewer extends JHSecondaryViewer {

	private static final long serialVersionUID = -207266876104951253L;

	public void actionPerformed(ActionEvent e) {
		try {
			BrowserLauncher.openURL(getContent());
		} catch (IOException ioe) {
			// Launch failures do not propagate; an error dialog with no parent shows the exception
			// and offers the bug-submission address.
			ClcMessages.showError(null, "Launch error", "Couldn't launch browser", ioe, BugSubmission.CLC_URL);

		}
	}

}
