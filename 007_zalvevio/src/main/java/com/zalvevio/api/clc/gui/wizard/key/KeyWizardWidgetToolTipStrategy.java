/*
 * Contract for producing the tooltip text shown for a key.
 */
package com.zalvevio.api.clc.gui.wizard.key;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface KeyWizardWidgetToolTipStrategy {
	
	public String getTextForTooltip(Key<?> k);

}
