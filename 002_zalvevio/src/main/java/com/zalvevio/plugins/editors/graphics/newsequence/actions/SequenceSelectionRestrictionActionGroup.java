/*
 * Declares an area-type action group with a null name, keyed by its ID, whose parent is the group
 * registered as SequenceSelectionActionGroup.ID; that parent is looked up through the workbench
 * action manager on each getParent call.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceSelectionRestrictionActionGroup extends ActionGroupPlugin {
	
    public final static String PLUGIN_GROUP = "progene"; 
    
    public final static String ID = "SequenceSelectionRestrictionActionGroup";

	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return ID;
	}

	public String getName() {
		return null;
	}

	public ActionGroup getParent() {
		return getManager().getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
	}

	public ActionGroup.GroupType getType() {
		return ActionGroup.AREATYPE;
	}	
	
}
