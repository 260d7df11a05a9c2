/*
 * Forwards every wizard-contents request unchanged to a wrapped factory, so a subclass can
 * override only the widget families it wants to alter and inherit the rest. Each method passes its
 * state and key straight through and returns the delegate's result without inspecting it.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public class DelegatingWizardContentsFactory implements WizardContentsFactory {

    /**
     * Set once by the constructor; no method checks it for null, so a null delegate shows up only
     * on first use, as a NullPointerException.
     */
    protected final WizardContentsFactory delegate;

    public DelegatingWizardContentsFactory(WizardContentsFactory delegate) {
        this.delegate = delegate;
    }

    public WizardWidget widget(WizardState state, Key<?> key) {
        return delegate.widget(state, key);
    }

    public CheckBoxes checkBoxes(WizardState state) {
        return delegate.checkBoxes(state);
    }

    public Labels labels(WizardState state) {
        return delegate.labels(state);
    }

    public ComboBoxes comboBoxes(WizardState state) {
        return delegate.comboBoxes(state);
    }

    public RadioButtons radioButtons(WizardState state) {
        return delegate.radioButtons(state);
    }

    public Fields fields(WizardState state) {
        return delegate.fields(state);
    }

    public Browsers browsers(WizardState state) {
        return delegate.browsers(state);
    }

    public Spinners spinners(WizardState state) {
        return delegate.spinners(state);
    }

    public Constraints constraints(WizardState state) {
        return delegate.constraints(state);
    }
}
