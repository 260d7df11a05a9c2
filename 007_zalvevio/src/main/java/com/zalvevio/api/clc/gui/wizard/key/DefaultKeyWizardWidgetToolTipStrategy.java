package com.zalvevio.api.clc.gui.wizard.key;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

/**
 * The default tooltip strategy is to use the description text used from the Key.
 */
public class DefaultKeyWizardWidgetToolTipStrategy implements
		KeyWizardWidgetToolTipStrategy {
	
	/**
	 * Shared instance; the class holds no state, so one instance can serve every widget.
	 */
	public static final KeyWizardWidgetToolTipStrategy DEFAULT = new DefaultKeyWizardWidgetToolTipStrategy();


	@Override
	public String getTextForTooltip(Key<?> k) {
		// Expects a non-null key; the tooltip is the key's long description.
		return k.getLongDescription();
	}

}
