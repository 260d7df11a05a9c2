package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;

/**
 * Builds the last step of an algorithm wizard, where the user chooses how results are saved; the
 * builder can take extra output options.
 */
public interface WizardSaveStepBuilder {

    WizardState getState();

    void append(WizardGroupAppender appender, WizardState state, WizardContentsFactory factory);

    void addConstraint(WizardConstraint constraint);

    void addConstraintOverride(WizardConstraint constraint);

    AlgoSaveWizardStepModel finish();
}
