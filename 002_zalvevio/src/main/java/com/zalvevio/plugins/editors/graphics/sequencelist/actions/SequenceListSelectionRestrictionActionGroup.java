/*
 * Declares an area-type action group, keyed by its ID, that sits under the sequence list selection
 * group. The parent is resolved by ID through the action manager on every getParent call, and the
 * group reports a null name.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListSelectionRestrictionActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListSelectionRestrictionActionGroup";
    /**
     * Plugin group tag for this group; the sort actions in this package use "free" instead.
     */
    public static final String PLUGIN_GROUP = "progene";

    public SequenceListSelectionRestrictionActionGroup() {
        super();
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return null;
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
