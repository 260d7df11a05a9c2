/*
 * Registers an area-type action group with no parent and an empty name under the key ID; the gel
 * editor looks that key up to build lane popup menus and to clean up lane actions.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class GelLaneActionGroup extends ActionGroupPlugin {

    public static final String ID = "GelLaneActionGroup";
    public static final String PLUGIN_GROUP = "progene";

    public double getVersion() {
        return 1;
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
