/*
 * Declares the top-level area action group for the sequence list editor's name area, and the ids
 * of its selected, marked and all-sequences subgroups that the other actions register in.
 * createActionGroup builds the group and attaches those subgroups through
 * MultiSequenceEditorNameActionGroups.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequenceEditorNameActionGroups;

public class SequenceListNameActionGroup extends ActionGroupPlugin {

	public static final String ID = "SequenceListNameActionGroup";

	/**
	 * The subgroup ids are derived from ID, so they match the subgroups that createActionGroup
	 * attaches.
	 */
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
		// A null parent makes this a top-level group.
		return null;
	}

	public ActionGroup.GroupType getType() {
		return ActionGroup.AREATYPE;
	}

	@Override
	public ActionGroup createActionGroup(WorkbenchManager manager) {
		ActionGroup actionGroup = super.createActionGroup(manager);
		// The subgroups are attached here, which is what lets findActionGroup in the actions
		// resolve the derived ids.
		MultiSequenceEditorNameActionGroups.addSubGroups(actionGroup,manager);
		return actionGroup;
	}
}
