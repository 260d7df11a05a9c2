/*
 * Thread started by LicenseWizard.showStep: runs the step's onShow off the event thread, then
 * queues a button refresh.
 */
package com.zalvevio.framework;

import javax.swing.SwingUtilities;

class StepRunner extends Thread {
	final WizardStepPanel step;
	final LicenseWizard wizard;
	StepRunner(LicenseWizard wizard, WizardStepPanel step) {
		this.wizard = wizard;
		this.step = step;
	}

	@Override
	public void run() {
		step.onShow();
		SwingUtilities.invokeLater(new ButtonUpdateScheduler(this));
	}
}
