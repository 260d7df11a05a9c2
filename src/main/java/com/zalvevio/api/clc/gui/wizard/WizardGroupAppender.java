package com.zalvevio.api.clc.gui.wizard;

/**
 * Adds widgets to a group of a wizard step.
 */
public interface WizardGroupAppender {

    void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory factory);
}
