/*
 * Plugin descriptor for the action group that holds project tree actions; it has no parent group,
 * is of AREATYPE, and getClassKey returns its fully qualified ID.
 */
package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

/**
 * ActionGroup for ProjectTree ActionPlugins.
 */
public class ProjectTreeActionGroup extends ActionGroupPlugin {

    public static final String ID = "com.zalvevio.api.structure.viewer.actions.ProjectTreeActionGroup";

    public static final String PLUGIN_GROUP = "free";

    public String getName() {
        return "Project Tree Actions";
    }

    public ActionGroup getParent() {
        // Returning null means this group is not nested under another group.
        return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }
}
