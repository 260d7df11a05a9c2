package com.zalvevio.api.clc.gui.wizard;

/**
 * Adds groups and widgets to a wizard step.
 */
public interface WizardStepAppender {

    void append(WizardStepBuilder builder, WizardContentsFactory factory);
}
