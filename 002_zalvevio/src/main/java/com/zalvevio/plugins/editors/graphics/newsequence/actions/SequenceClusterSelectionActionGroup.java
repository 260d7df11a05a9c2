/*
 * Describes the top group for cluster selection actions: area type, empty name and no parent. Its
 * key comes from PublicActionGroupKeys, and the Blast, Open and Ticks groups use it as their
 * parent.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class SequenceClusterSelectionActionGroup extends ActionGroupPlugin {
    /**
     * Because getClassKey returns this field, the key shared through PublicActionGroupKeys is also
     * the one that children pass to findActionGroup.
     */
    public static final String ID = PublicActionGroupKeys.SEQUENCE_CLUSTER_SELECTION_ACTIONGROUP_KEY;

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
