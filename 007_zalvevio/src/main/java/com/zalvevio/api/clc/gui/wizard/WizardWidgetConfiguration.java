/*
 * Exposes a tooltip strategy; WizardState returns this configuration.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.clc.gui.wizard.key.KeyWizardWidgetToolTipStrategy;

public interface WizardWidgetConfiguration {

    KeyWizardWidgetToolTipStrategy getToolTipStrategy();

}
