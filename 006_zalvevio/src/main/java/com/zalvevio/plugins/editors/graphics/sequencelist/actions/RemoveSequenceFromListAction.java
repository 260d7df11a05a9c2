/*
 * Deletes the single sequence given by the editor context from its sequence list, registered in
 * the selected-sequence subgroup. setContext disables the action, with a tooltip reason, when the
 * list holds only one sequence or the sequence is in use. execute asks for delete permission and
 * then removes the sequence by the index found for its id. The removal and a history entry naming
 * the sequence form one undoable step.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceContainerEditorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Remove a sequence from a list.
 * 
 * <p>
 * Related classes:
 * SequenceList
 * </p>
 */

public class RemoveSequenceFromListAction extends AbstractSequenceTypeNameAction {

	private static final long serialVersionUID = -3309821065348347692L;

	public static final String PLUGIN_GROUP = "free";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
	}

	public int getPreferredMenuLocation() {
		return 14;
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		super.setContext(editor, sequence);
		// A null reason both enables the action and clears the tooltip. The last-sequence check
		// comes first, so in a one-sequence list the in-use message is never shown.
		String reason = null;
		final SequenceList list = ((SequenceListEditor) editor).getSequenceList();
		if (list.size() == 1) {
			reason = SequenceContainerEditorTools.getCannotRemoveLastSequenceMessage();
		} else if (0 < sequence.getUsage()) {
			reason = "The sequence is in use and cannot be removed";
		}

		putValue(Action.SHORT_DESCRIPTION, reason);
		setEnabled(reason == null);
	}

	protected void execute(ActionEvent e) {
		final SequenceList list = ((SequenceListEditor) editor).getSequenceList();
		// Permission is asked with the sequence itself as the object being acted on.
		if (!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, sequence, manager.getCurrentMainFrame())) {
			return;
		}
		// The block makes the removal and its history entry one undo step.
		list.startUndoAndEventBlock("remove sequence");
		// The index is looked up by id at execution time, since positions may have changed after
		// setContext.
		list.removeSequence(list.getSequenceNumber(sequence.getId()));

		final HistoryEntry entry = new HistoryEntry("Removed sequence", manager);
		// The name is read from the held sequence object after removal.
		entry.addParameterEntry("Sequence", sequence.getName());
		list.addHistory(entry);
		list.endUndoAndEventBlock();
	}

	public String getName() {
		return "Delete Sequence";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "RemoveSequenceFromListAction";
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/delete_sequence");
	}

}
