/*
 * Callback told that one wizard widget's value has changed.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardWidget;

interface WizardWidgetChangeHandler {
  void widgetChanged(WizardWidget widget);
}
