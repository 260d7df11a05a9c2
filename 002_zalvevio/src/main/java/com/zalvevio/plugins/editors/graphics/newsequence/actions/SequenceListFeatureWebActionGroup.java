/*
 * Describes a submenu named "Links" with the same icons and type as SequenceFeatureWebActionGroup.
 * Its parent is named by a literal key rather than a class constant.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class SequenceListFeatureWebActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListFeatureWebActionGroup";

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
     * Both the open and close icons are built from the same path, and each call returns a new
     * instance.
     */
    public ClcIcon getOpenIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public ActionGroup getParent() {
       // The parent key is the literal "SequenceListFeatureActionGroup", so it has to match that
       // group's registered key exactly, character for character.
       return getManager().getActionManager().findActionGroup("SequenceListFeatureActionGroup");
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.SUBMENUTYPE;
    }
}
