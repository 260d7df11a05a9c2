/*
 * Supplies a shared wizard widget configuration whose tooltip strategy is always the library's
 * default key tooltip strategy.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardWidgetConfiguration;
import com.zalvevio.api.clc.gui.wizard.key.DefaultKeyWizardWidgetToolTipStrategy;
import com.zalvevio.api.clc.gui.wizard.key.KeyWizardWidgetToolTipStrategy;

public class DefaultWizardWidgetConfiguration implements WizardWidgetConfiguration {

  /**
   * The class keeps no fields, so one instance can serve every caller.
   */
  public static final WizardWidgetConfiguration INSTANCE = new DefaultWizardWidgetConfiguration();

  @Override
  public KeyWizardWidgetToolTipStrategy getToolTipStrategy() {
    return DefaultKeyWizardWidgetToolTipStrategy.DEFAULT;
  }

}
