/*
 * Declares an area-type action group with an empty name and the key SequenceTypeNameActionGroup.
 * Its getParent returns null, so it is not placed under another group.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceTypeNameActionGroup extends ActionGroupPlugin {

	public final static String ID = "SequenceTypeNameActionGroup";
	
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
		return null;
	}

	public ActionGroup.GroupType getType() {
		return ActionGroup.AREATYPE;
	}
}
