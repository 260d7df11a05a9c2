/*
 * Creates the license server wait window on the event thread, shows it, and stores it in the
 * resolver's waitDialog so HideContactingDialog can hide it.
 */
package com.zalvevio.framework;

class ShowContactingDialog implements Runnable {

	final LicenseResolver resolver;

	ShowContactingDialog(LicenseResolver R) {
		resolver = R;
	}

	@Override
	public void run() {
		resolver.waitDialog = new MessageWindow(resolver.workbenchManager.getCurrentMainFrame(), "Contacting license server", "Attempting to acquire a network-license");
		resolver.waitDialog.setVisible(true);
	}
}
