/*
 * Reuses the restriction site group's key, parent, icons and menu position under its own title.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import java.awt.event.KeyEvent;

public class CloningAnalysisGroup extends RestrictionSiteAnalysisGroup {

	public CloningAnalysisGroup() {
		// The implicit super() call runs first and sets mnemonic R, which this call then replaces
		// with C.
		setMnemonic(KeyEvent.VK_C);
	}
	@Override
    public String getName() {
		return "Cloning and Restriction Sites";
	}
	public static final String PLUGIN_GROUP = "genestd";
}
