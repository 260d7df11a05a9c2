/*
 * Describes a submenu named "Delete" that sits under the cluster feature group. It has a visible
 * name and submenu type, unlike its area-type siblings that have empty names.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceClusterFeatureDeleteActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceClusterFeatureDeleteActionGroup";

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return ID;
    }

    public String getName() {
        return "Delete";
    }

    public ActionGroup getParent() {
       // Each call looks up the parent by ID through getManager().getActionManager(), so the
       // result depends on a group being registered under the cluster feature key.
       return getManager().getActionManager().findActionGroup(SequenceClusterFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.SUBMENUTYPE;

    }

}
