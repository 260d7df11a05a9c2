/*
 * Declares an area-type action group that sits under the sequence list selection group. The parent
 * is looked up by ID through the action manager on each getParent call, and the group reports an
 * empty name and version 1.0.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListSelectionOpenActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListSelectionOpenActionGroup";

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public ActionGroup getParent() {
        return getManager().getActionManager().findActionGroup(SequenceListSelectionActionGroup.ID);
    }

    @Override
    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }
}
