/*
 * Defines the top-level action group for the sequence name area of the alignment editor. The group
 * has no parent, an empty name and the area group type. Three public ids for the selected, marked
 * and all-sequences subgroups are derived from this group's ID. createActionGroup builds the base
 * group and then attaches those subgroups, so actions can register under each id.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequenceEditorNameActionGroups;

public class AlignmentNameActionGroup extends ActionGroupPlugin {

    public static final String ID = "AlignmentNameActionGroup";
    /**
     * The subgroup ids are computed from ID, so changing ID changes all three.
     */
    public static final String SELECTED_SEQUENCE = MultiSequenceEditorNameActionGroups.getSelectedSequenceGroupId(ID);
    public static final String MARKED_SEQUENCES = MultiSequenceEditorNameActionGroups.getMarkedSequencesGroupId(ID);
    public static final String ALL_SEQUENCES = MultiSequenceEditorNameActionGroups.getAllSequencesGroupId(ID);

    public double getVersion() {
        return 1;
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
        ActionGroup actionGroup = super.createActionGroup(manager);
        // Subgroups are added after the base group exists, and the populated group is returned.
        MultiSequenceEditorNameActionGroups.addSubGroups(actionGroup, manager);
        return actionGroup;
    }
}
