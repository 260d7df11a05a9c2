/*
 * Declares the top-level area group for sequence list selection actions. Its key comes from
 * PublicActionGroupKeys, so code outside this package can find it under the same key.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class SequenceListSelectionActionGroup extends ActionGroupPlugin {

    /**
     * Uses the shared public key rather than a local literal, so both sides stay in step if the
     * key changes.
     */
    public static final String ID = PublicActionGroupKeys.SEQUENCE_LIST_SELECTION_ACTIONGROUP_KEY;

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
