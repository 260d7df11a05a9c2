/*
 * Describes a submenu named "Links" under the sequence feature group. It shows the same icon path
 * whether the submenu is open or closed. Its parent is found by ID each time it is requested.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class SequenceFeatureWebActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceFeatureWebActionGroup";

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return ID;
    }

    public String getName() {
        return "Links";
    }

    /**
     * Each call builds a new DefaultClcIcon from the "actions/world_wide_web" path. getCloseIcon
     * uses the same path, so both states look the same.
     */
    public ClcIcon getOpenIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public ActionGroup getParent() {
       // The parent key is the SequenceFeatureActionGroup.ID constant. This differs from the list
       // variant, which uses a string literal.
       return getManager().getActionManager().findActionGroup(SequenceFeatureActionGroup.ID);
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.SUBMENUTYPE;
    }
}
