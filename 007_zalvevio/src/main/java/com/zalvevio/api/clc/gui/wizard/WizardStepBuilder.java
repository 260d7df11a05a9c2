/*
 * Declares how a wizard step is built: exposing its wizard state, appending titled groups through
 * returned group builders, and adding constraints or overrides.
 */
package com.zalvevio.api.clc.gui.wizard;

public interface WizardStepBuilder {

    public abstract com.zalvevio.api.clc.gui.wizard.WizardState getState();

    public abstract WizardGroupBuilder appendGroup(final String title);

    public abstract void addConstraint(final WizardConstraint cns);
    public abstract void addConstraintOverride(final WizardConstraint cns);

    public abstract void append(final WizardStepAppender appender, final WizardContentsFactory factory);
    
}
