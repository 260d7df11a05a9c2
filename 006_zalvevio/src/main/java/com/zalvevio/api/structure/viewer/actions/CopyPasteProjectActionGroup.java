/*
 * Plugin descriptor for the action group that holds copy-and-paste-into-project actions; it has no
 * parent group, is of AREATYPE, and getClassKey returns ID.
 */
package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class CopyPasteProjectActionGroup extends ActionGroupPlugin {

    public static final String ID = "copy_paste_project_actiongroup";

    public static final String PLUGIN_GROUP = "free";

    public String getName() {
        return "Copy and paste into Molecule Project Actions";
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
