package com.zalvevio.api.free.framework.help;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.sun.java.help.impl.JHSecondaryViewer;

import java.awt.event.ActionEvent;
import java.io.IOException;

class HelpSecondaryViewer extends JHSecondaryViewer {
	private static final long serialVersionUID = -207266876104951253L;

	/**
	 * Asks the system to launch a web browser to show the content URL
	 *
	 */
	@Override
	public void actionPerformed(final ActionEvent ae) {
		try {
			BrowserLauncher.openURL(this.getContent());
		}
		catch (final IOException e) {
			ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
		}
	}

}
