/*
 * Extends WizardWidget with begin and end calls that suspend parameter updates and widget updates.
 */
package com.zalvevio.api.clc.gui.wizard;

public interface SuspendableWizardWidget extends WizardWidget
{

	void beginSuspendUpdateParameters();

	void endSuspendUpdateParameters();

	void beginSuspendUpdateWidget();

	void endSuspendUpdateWidget();
}
