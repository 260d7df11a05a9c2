/*
 * Moves the sequence the menu was opened on to the first row of the alignment in the editor. init
 * adds the action to the selected-sequence group. The inherited sequence and editor fields supply
 * the target when execute runs. execute seeks rearrange permission, then moves the row and logs a
 * history entry inside one undo and event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/** Moves an alignment sequence to the top of the alignment.
 */
public class MoveAlignmentSequenceToTopAction extends AbstractSequenceTypeNameAction {


	private static final long serialVersionUID = -3435733976217514862L;

	public static final String PLUGIN_GROUP = "free";


	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Registration makes the action appear among the actions offered for a selected sequence
		// in an alignment.
		manager.getActionManager().findActionGroup(AlignmentNameActionGroup.SELECTED_SEQUENCE).addAction(this);
	}


	@Override
	public String getName() {
		return "Move Sequence to Top";
	}


	@Override
	public double getVersion() {
		return 1;
	}


	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.graphics.alignment.actions.MoveAlignmentSequenceToTopAction";
	}


	@Override
	public int getPreferredMenuLocation() {
		return 13;
	}


	@Override
	protected void execute(ActionEvent e) {
		// The double cast requires the editor to be both an AlignmentEditor and an
		// AlignmentCanvasRendererContext, or a ClassCastException is thrown.
		Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();

		// Check permission
		if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment, manager.getCurrentMainFrame())) {
			// A refusal returns before the undo block opens, so no block is left unclosed.
			return;
		}
		alignment.startUndoAndEventBlock("move to top");
		// The sequence object is turned into its current row number just before the move, because
		// moveToFirst works by index.
		AlignmentTools.moveToFirst(alignment, alignment.getSequenceNumber(sequence));

		// The history is added after the move but still inside the block, so both belong to the
		// same edit.
		HistoryEntry entry = new HistoryEntry("Moved sequence to top", manager);
		entry.addParameterEntry("Sequence", sequence.getName());
		alignment.addHistory(entry);
		alignment.endUndoAndEventBlock();
	}


	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
