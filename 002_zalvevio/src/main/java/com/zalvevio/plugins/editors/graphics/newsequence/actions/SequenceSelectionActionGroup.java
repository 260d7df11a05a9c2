/*
 * Describes the top group for sequence selection actions: area type, version 1.0 and no parent.
 * Its key comes from PublicActionGroupKeys, and the Edit and Open selection groups use it as their
 * parent.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class SequenceSelectionActionGroup extends ActionGroupPlugin {
    public static final String ID = PublicActionGroupKeys.SEQUENCE_SELECTION_ACTIONGROUP_KEY;
    public static final String PLUGIN_GROUP = "progene";



    public String getClassKey() {
        return ID;
    }


    /**
     * Returns null instead of the empty string that most groups here use.
     * SequenceSelectionEditActionGroup does the same.
     */
    public String getName() {

        return null;
    }

    public ActionGroup getParent() {
        return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }

    public double getVersion() {
        return 1.0;
    }
}
