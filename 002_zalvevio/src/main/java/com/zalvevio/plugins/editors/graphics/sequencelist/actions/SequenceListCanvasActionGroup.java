/*
 * Declares the top-level area action group, keyed by ID, for the sequence list canvas.
 * AddSequenceToListAction.init looks it up by this ID and adds itself to it.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

/**
 * Action group for the sequence list canvas.
 */
public class SequenceListCanvasActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListCanvasActionGroup";

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return ID;
    }

    public String getName() {
        return "";
    }

    /**
     * Returning null places the group at the top level, not under another group.
     */
    public ActionGroup getParent() {
        return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }

}
