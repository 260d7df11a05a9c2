/*
 * Deletes the sequence the menu was opened on from the alignment in the editor. setContext
 * recomputes, for each context, whether deletion is enabled and what tooltip explains a refusal.
 * execute seeks delete permission for that sequence, then records history and removes the row
 * inside one undo and event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceContainerEditorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveAlignmentSequenceAction extends AbstractSequenceTypeNameAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 2727247344922185751L;


	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The action appears among the alignment's selected-sequence actions.
		manager.getActionManager().findActionGroup(AlignmentNameActionGroup.SELECTED_SEQUENCE).addAction(this);
	}


	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		super.setContext(editor, sequence);
		// The double cast requires the editor to be an AlignmentEditor and an
		// AlignmentCanvasRendererContext, or a ClassCastException is thrown.
		Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();
		// The last-sequence check comes first, so a lone sequence that is also in use shows the
		// last-sequence message.
		if (alignment.getSequenceCount() == 1) {
			setEnabled(false);
			putValue(Action.SHORT_DESCRIPTION, SequenceContainerEditorTools.getCannotRemoveLastSequenceMessage());
		} else if (0 < sequence.getUsage()) {
			setEnabled(false);
			putValue(Action.SHORT_DESCRIPTION, "The sequence is in use and cannot be removed");
		} else {
			setEnabled(true);
			// Clearing the tooltip removes a message left over from an earlier disabled context.
			putValue(Action.SHORT_DESCRIPTION, null);
		}
	}


	@Override
	public String getName() {
		return "Delete Sequence";
	}


	@Override
	public double getVersion() {
		return 1;
	}


	@Override
	public String getClassKey() {
		return "RemoveSequenceAction";
	}


	@Override
	public int getPreferredMenuLocation() {
		return 14;
	}


	@Override
	protected void execute(ActionEvent e) {
		Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();
		// Check permission
		if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_DELETE_SEQUENCES, sequence, manager.getCurrentMainFrame())) {
			// On refusal the method returns before the undo block opens, so the alignment is
			// unchanged.
			return;
		}
		HistoryEntry entry = new HistoryEntry("Removed sequence", manager);
		entry.addParameterEntry("Sequence name", sequence.getName());
		alignment.startUndoAndEventBlock("remove sequence");
		// The history entry is added before the removal but inside the same block, so both form
		// one edit.
		alignment.addHistory(entry);
		// The row index is looked up at removal time, so the current position of the sequence is
		// used.
		alignment.removeSequence(alignment.getSequenceNumber(sequence));
		alignment.endUndoAndEventBlock();
	}


	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/delete_sequence");
	}
}
