/*
 * Describes an area-type group with version 1.0 under the sequence selection group. Like its
 * parent, its name is null.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceSelectionEditActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceSelectionEditActionGroup";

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
       // The parent is resolved by the PublicActionGroupKeys-derived ID through the action manager
       // each time this is called.
       return getManager().getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;

    }

}
