/*
 * Describes an unnamed area-type group, version 1.0, that sits under the cluster feature group.
 * Its parent is found by that group's ID.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceClusterFeatureEditActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceClusterFeatureEditActionGroup";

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
       // The parent is resolved on every call rather than stored, so it reflects whatever the
       // action manager holds under that key at the time.
       return getManager().getActionManager().findActionGroup(SequenceClusterFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;

    }

}
