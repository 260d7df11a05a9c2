package com.zalvevio.api.clc.gui.wizard;

/**
 * Puts steps in front of the steps a wizard builder already has.
 */
public interface WizardPrepender {

    void prepend(WizardBuilder builder, WizardContentsFactory factory);
}
