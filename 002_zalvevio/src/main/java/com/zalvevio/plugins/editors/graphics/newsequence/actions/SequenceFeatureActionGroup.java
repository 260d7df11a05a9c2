/*
 * Describes the top group for sequence feature actions: area type, version 1.0, empty name and no
 * parent. The Delete, Edit, Open, Ticks and Web groups here name its ID as their parent.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceFeatureActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceFeatureActionGroup";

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
