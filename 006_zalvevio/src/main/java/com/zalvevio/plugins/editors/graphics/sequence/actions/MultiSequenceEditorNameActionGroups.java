/*
 * Derives three child action group ids from a parent group's class key by appending fixed
 * suffixes, and registers an area-type sub group under that parent for each id. A parent key of
 * Menu gives MenuSelectedSequence, MenuMarkedSequences and MenuAllSequences, which the static
 * getters recompute from the same key.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

/**
 * Class containing action groups for popup menus for
 * MultiSequenceEditorNameOverlay
 */

public class MultiSequenceEditorNameActionGroups {

    public static String getSelectedSequenceGroupId(String parentGroupId) {
        return parentGroupId + "SelectedSequence";
    }

    public static String getMarkedSequencesGroupId(String parentGroupId) {
        return parentGroupId + "MarkedSequences";
    }

    public static String getAllSequencesGroupId(String parentGroupId) {
        return parentGroupId + "AllSequences";
    }

    public static void addSubGroups(ActionGroup actionGroup, WorkbenchManager manager) {
        String parentGroupId = actionGroup.getClassKey();
        List<String> childGroupIds = List.of(getSelectedSequenceGroupId(parentGroupId),
                                             getMarkedSequencesGroupId(parentGroupId),
                                             getAllSequencesGroupId(parentGroupId));

        for (String childGroupId : childGroupIds) {
            // Each sub group gets an empty name and the passed group as its parent, and they are
            // registered in the order selected, marked, all.
            ActionGroup subActionGroup = new ActionGroup(manager, childGroupId, "", ActionGroup.AREATYPE, actionGroup);
            manager.getActionManager().registerActionGroup(subActionGroup);
        }
    }

}
