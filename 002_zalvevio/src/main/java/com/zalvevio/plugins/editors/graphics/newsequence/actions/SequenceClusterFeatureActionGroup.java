/*
 * Describes the top group for cluster feature actions: area type, version 1.0, an empty name and
 * no parent. The Delete, Edit, Open, Ticks and Transfer groups in this package all name its ID as
 * their parent.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class SequenceClusterFeatureActionGroup extends ActionGroupPlugin {
    public static final String ID = "SequenceClusterFeatureActionGroup";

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
