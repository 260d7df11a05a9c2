/*
 * Receives wizard constraints, either as plain constraints or as overrides.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardConstraint;

interface WizardConstraintTarget {
    void addConstraint(WizardConstraint constraint);

    void addConstraintOverride(WizardConstraint constraint);
}
