/*
 * Declares the top-level area group for actions on sequence names. RemoveSequenceFromListAction
 * and the subclasses of AbstractSortSequenceListAction add themselves to it in their init methods.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

/**
 * Actions associated with sequence names
 */
public class SequenceListNameActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceListNameActionGroup";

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
     * A null parent makes this a root group, with no lookup needed.
     */
    public ActionGroup getParent() {
        return null;
    }

    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }

}
