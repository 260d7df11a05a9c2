/*
 * Declares an unnamed area group for feature editing actions, placed inside the feature action
 * group.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListFeatureEditActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceListFeatureEditActionGroup";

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
        // Resolves the parent by ID on each call, so it depends on SequenceListFeatureActionGroup
        // having been registered with the action manager.
        return getManager().getActionManager().findActionGroup(SequenceListFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }
}
