/*
 * Declares the top-level area group for feature actions. The Delete, Edit and Open groups in this
 * package name it as their parent by looking up this ID.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceListFeatureActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListFeatureActionGroup";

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
     * Null parent: the group sits at the top level.
     */
    public ActionGroup getParent() {
        return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }

}
