/*
 * Callback invoked when a wizard widget has changed.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardWidget;

interface WidgetChangeHandler {
    void onWidgetChanged(WizardWidget w);
}
