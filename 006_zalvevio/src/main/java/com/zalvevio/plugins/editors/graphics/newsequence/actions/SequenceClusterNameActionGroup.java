/*
 * Declares the top-level name-area action group for the sequence cluster editor together with its
 * sub-groups. The ID string is the root from which MultiSequenceEditorNameActionGroups derives the
 * ids of the selected, marked and all-sequences sub-groups. Actions such as rename and select
 * register themselves in those sub-groups by the derived ids.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequenceEditorNameActionGroups;

public class SequenceClusterNameActionGroup extends ActionGroupPlugin {

    public static final String ID = "SequenceClusterNameActionGroup";
    public static final String SELECTED_SEQUENCE = MultiSequenceEditorNameActionGroups.getSelectedSequenceGroupId(ID);
    public static final String MARKED_SEQUENCES = MultiSequenceEditorNameActionGroups.getMarkedSequencesGroupId(ID);
    public static final String ALL_SEQUENCES = MultiSequenceEditorNameActionGroups.getAllSequencesGroupId(ID);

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

    @Override
    public ActionGroup createActionGroup(WorkbenchManager manager) {
        final ActionGroup actionGroup = super.createActionGroup(manager);

        // Attaches to the newly created group the sub-groups whose ids are the derived constants
        // above.
        MultiSequenceEditorNameActionGroups.addSubGroups(actionGroup, manager);

        return actionGroup;
    }

}
