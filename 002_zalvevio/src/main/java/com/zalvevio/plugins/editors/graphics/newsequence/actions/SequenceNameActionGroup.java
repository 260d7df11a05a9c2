/*
 * Describes an action group with the key "SequenceNameActionGroup": area type, version 1.0, an
 * empty name and no parent, since getParent returns null.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceNameActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceNameActionGroup";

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
