/*
 * Declares a "Tree Node Properties" submenu with key "tree_node_properties" and version 1.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class TreeNodePropertiesGroup extends ActionGroupPlugin {
	
	public TreeNodePropertiesGroup() {
	}

	public String getName() {
		return "Tree Node Properties";

	} 

	@Override
	public ActionGroup getParent() { 
		// Returns null, so this group names no parent group.
		return null;
	}
 
	@Override
	public ActionGroup.GroupType getType() {
		return ActionGroup.SUBMENUTYPE;
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "tree_node_properties";
	}

}
