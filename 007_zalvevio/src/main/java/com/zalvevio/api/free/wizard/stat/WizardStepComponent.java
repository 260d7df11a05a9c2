/*
 * A factory interface whose single method produces a WizardStep.
 */
package com.zalvevio.api.free.wizard.stat;

public interface WizardStepComponent
{
 WizardStep createWizardStep();
}
