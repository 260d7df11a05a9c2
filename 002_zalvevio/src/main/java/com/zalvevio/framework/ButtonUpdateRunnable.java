/*
 * Runs LicenseWizard.updateButtons; updateButtonsLater posts it to the Swing event queue.
 */
package com.zalvevio.framework;

class ButtonUpdateRunnable implements Runnable {
	final LicenseWizard wizard;
	ButtonUpdateRunnable(LicenseWizard wizard) {
		this.wizard = wizard;
	}
	@Override
	public void run() {
		wizard.updateButtons();	 
	}	
}
