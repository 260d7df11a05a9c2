/*
 * Declares how one wizard group is filled: widgets, constraints and their overrides, indentation
 * changes and unrelated spacing.
 */
package com.zalvevio.api.clc.gui.wizard;

public interface WizardGroupBuilder {

    public abstract void appendWidget(final WizardWidget wiz);
    public abstract void addConstraint(final WizardConstraint cns);
    public abstract void addConstraintOverride(final WizardConstraint cns);
    

    /**
     * Takes an appender along with a wizard state and a contents factory.
     */
    public abstract void append(final WizardGroupAppender appender, final WizardState state, final WizardContentsFactory factory);

    public abstract void increaseIndent();
    public abstract void decreaseIndent();
    public abstract void appendUnrelated();
}
