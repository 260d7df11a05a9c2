/*
 * Declares an area-type action group with a fixed class key and version 1.0. Its parent is the
 * sequence list selection group, looked up by that group's ID through the plugin manager's action
 * manager each time getParent is called.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListSelectionEditActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListSelectionEditActionGroup";

    public SequenceListSelectionEditActionGroup() {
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
        // This group reports a null name, whereas the open group reports an empty string.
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
