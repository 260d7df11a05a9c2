package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.free.algorithm.wizard.InputError;

/**
 * Receives the input errors and warnings that widgets and constraints find.
 */
public interface WizardErrorHandler {

    void put(InputError error);
}
