/*
 * Describes an action group with no parent, area type, version 1.0 and an empty name. Its key
 * comes from the shared PublicActionGroupKeys constant instead of a string literal.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class SequenceClusterCanvasActionGroup extends ActionGroupPlugin {
    /**
     * getClassKey returns this constant unchanged, so the registered key is whatever value
     * PublicActionGroupKeys holds.
     */
    public static final String ID = PublicActionGroupKeys.SEQUENCE_CLUSTER_CANVAS_ACTIONGROUP_KEY;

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
