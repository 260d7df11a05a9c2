/*
 * Registers an area-type action group with an empty name and no parent under the key ID, which
 * other actions use to look up the group and add themselves to it.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class BlastNameActionGroup extends ActionGroupPlugin {

	public static final String ID = "BlastNameActionGroup";

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	public String getName() {
		return "";
	}

	public ActionGroup getParent() {
		return null;
	}

	public ActionGroup.GroupType getType() {
		return ActionGroup.AREATYPE;
	}
}
