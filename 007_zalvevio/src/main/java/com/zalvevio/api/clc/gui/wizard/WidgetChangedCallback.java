/*
 * Single-method callback taking a widget; WizardState extends it.
 */
package com.zalvevio.api.clc.gui.wizard;

public interface WidgetChangedCallback {

    void widgetChanged(WizardWidget widget);
}
