/*
 * Declares an area-type action group with an empty name, nested under the group registered as
 * SequenceSelectionActionGroup.ID. SetTicksToSelectionAction adds itself to a group looked up by
 * this same key string.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceSelectionTicksActionGroup extends ActionGroupPlugin {

	public final static String ID = "SequenceSelectionTicksActionGroup";
	
	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return ID;
	}

	public String getName() {
		return "";
	}

	public ActionGroup getParent() {
		return getManager().getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
	}

	public ActionGroup.GroupType getType() {
		return ActionGroup.AREATYPE;
	}
}
