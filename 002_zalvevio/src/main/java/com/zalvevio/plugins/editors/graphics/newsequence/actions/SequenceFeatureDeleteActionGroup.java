/*
 * Describes a submenu named "Delete" under the sequence feature group. Its name and submenu type
 * set it apart from the unnamed area-type siblings.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceFeatureDeleteActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceFeatureDeleteActionGroup";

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
       // The parent is found on each call by looking up SequenceFeatureActionGroup.ID through
       // getManager().getActionManager().
       return getManager().getActionManager().findActionGroup(SequenceFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.SUBMENUTYPE;

    }

}
