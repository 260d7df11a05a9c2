/*
 * Registers an action group plugin with version 1.0, an empty name, no parent, area type and
 * preferred menu location 5.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class TrackListActionGroup extends ActionGroupPlugin{
	public final static String PLUGIN_GROUP = "main";
	public final static String ID = "TrackListActionGroup";

	public double getVersion(){
		return 1.0;
	}

	@Override
	public String getClassKey(){
		// The class key is the public ID constant, so code holding ID can find this group by key.
		return ID;
	}

	public int getPreferredMenuLocation(){
		return 5;
	}

	public String getName(){
		return "";
	}

	public ActionGroup getParent(){
		return null;
	}

	public ActionGroup.GroupType getType(){
		return ActionGroup.AREATYPE;
	}
}
