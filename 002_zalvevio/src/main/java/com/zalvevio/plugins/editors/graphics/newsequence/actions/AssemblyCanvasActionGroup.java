/*
 * Registers an area-type action group with no parent and an empty name. Its class key is the ID
 * constant, so other code can look the group up by that string.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AssemblyCanvasActionGroup extends ActionGroupPlugin {




    public double getVersion() {
        return 1.0;
    }

    @Override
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


    public static final String ID = "AssemblyCanvasActionGroup";
}
