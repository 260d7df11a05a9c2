/*
 * Callbacks for wizard completion with a success flag, step changes, and low or high step counts.
 */
package com.zalvevio.api.free.wizard.stat;

public interface WizardListener {

	public void done(boolean success);
	public void stepChanged(int currentStep);
	public void stepCountLow();
	public void stepCountHigh();
}
