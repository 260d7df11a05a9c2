/*
 * Receives wizard constraints, either added normally or as overrides.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardConstraint;

interface ConstraintSink {
    void addConstraint(WizardConstraint c);
    void addConstraintOverride(WizardConstraint c);
}
