/*
 * Adds gap columns just past the right end of the alignment selection, in the selected sequences
 * only, as one permission-checked edit with a history record. execute reads the editor's alignment
 * and asks for change permission. It then derives the span from the selection region and inserts
 * the gaps and logs the history between the start and end of an undo and event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;

/**
 * <code>InsertGapsAfterSelectionAction</code>
 * inserts a gap for each selected sequence after the selected alignment bases.
 */
public class InsertGapsAfterSelectionAction extends InsertGapsAction {
	private static final long serialVersionUID = 3349847931963774577L;


	public InsertGapsAfterSelectionAction() {
	}


	@Override
	public String getName() {
		return "Add Gaps After";
	}


	@Override
	public double getVersion() {
		return 1;
	}


	@Override
	public String getClassKey() {
		return "InsertGapsAfterSelectionAction";
	}


	@Override
	public int getPreferredMenuLocation() {
		return 40;
	}


	@Override
	protected void execute(ActionEvent e) throws PersistenceException {
		// Get sequence and alignment model.
		AlignmentCanvasRendererContext sp = (AlignmentCanvasRendererContext) (AlignmentEditor) editor;
		Alignment alignment = sp.getEditorModel().getAlignment();
		// Check permission
		if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment, manager.getCurrentMainFrame())) {
			// A refusal leaves the alignment untouched and records no history.
			return;
		}
		// Get the selection
		AlignmentSelection selection = alignment.getSelection();
		// Retrieve the region
		Region region = selection.getRegion();
		// Only the first interval's start and the last interval's end are used, so a selection
		// made of several intervals counts as one span.
		int _min = region.getFirstPos().getMin();
		// The gap count is _max - _min, so a selection from 10 to 15 yields five columns.
		int _max = region.getLastPos().getMax();
		// Create the history entry
		HistoryEntry entry = new HistoryEntry("Inserted gaps", manager);
		// The label begins one past _max and keeps the selection's width, so with _min 10 and _max
		// 15 it reads 16..20.
		entry.addParameterEntry("Inserted gaps region", (1 + _max) + ".." + (_max + _max - _min));
		entry.addParameterEntry("Sequences", getSequenceString(alignment));
		alignment.startUndoAndEventBlock("insert gaps");
		// Holds one flag per sequence row, true only for rows in the selection, and is passed to
		// the insertion as the per-row mask.
		boolean[] sequencesIncluded = new boolean[alignment.getSequenceCount()];
		for (int i = 0; i < sequencesIncluded.length; i++) {
			sequencesIncluded[i] = selection.isSequenceSelected(i);
		}
		// Inserts at column _max, right after the selection. When _min equals _max the count is
		// zero.
		alignment.insertGapColumns(_max, _max - _min, sequencesIncluded);
		alignment.addHistory(entry);
		alignment.endUndoAndEventBlock();
	}


	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
