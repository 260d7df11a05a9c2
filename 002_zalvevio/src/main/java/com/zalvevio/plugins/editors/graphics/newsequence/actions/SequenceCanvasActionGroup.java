/*
 * Describes an action group with the key "SequenceCanvasActionGroup". It has version 1.0, an empty
 * name and area type. Because getParent returns null, it has no parent group.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceCanvasActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceCanvasActionGroup";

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
       return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;

    }


}
