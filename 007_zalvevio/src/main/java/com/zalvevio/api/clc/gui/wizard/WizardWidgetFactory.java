/*
 * Declares the creation of a wizard widget from a wizard state and a key.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface WizardWidgetFactory {
    public abstract WizardWidget widget(final WizardState wizardState, final Key<?> key);
}
