/*
 * Declares a submenu group named "Delete" that nests under the feature action group.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListFeatureDeleteActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceListFeatureDeleteActionGroup";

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
        // The parent is looked up in the action manager on every call.
        // SequenceListFeatureActionGroup must therefore be registered there, or this lookup has
        // nothing to find.
        return getManager().getActionManager().findActionGroup(SequenceListFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        // Unlike its sibling groups, this one is a submenu, which is why it carries a non-empty
        // name.
        return ActionGroup.SUBMENUTYPE;
    }
}
