/*
 * Deletes the residues under the current alignment selection from the selected sequences and
 * records history and audit data. setContext decides whether the action is enabled from the
 * selection alone: it is disabled for an empty selection or for one that covers every column of
 * every sequence. execute first seeks permission on the alignment, then on the sequences that
 * actually lose positions. It builds one alignment history entry and adds a history and audit
 * entry to each affected sequence inside a single undo-and-event block, then removes the selection
 * through AlignmentTools. The two private helpers differ: one lists every selected row, the other
 * only rows where the selection maps to sequence positions.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.audit.AuditHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class DeleteAlignmentSelectionAction extends AbstractSequenceTypeFeatureAction {

	private static final long serialVersionUID = 4068778384695918920L;
	public static final String PLUGIN_GROUP = "free";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
	}

	/**
	 * Runs only the inherited initialisation and skips the group registration that init performs.
	 */
	public void initBase(WorkbenchManager manager) {
		super.init(manager);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		// The cast requires an AlignmentEditor; any other SequenceTypeEditor throws
		// ClassCastException here.
		AlignmentEditor aEditor = (AlignmentEditor) editor;
		Alignment alignment = aEditor.getAlignment();

		Region selection = alignment.getSelection().getRegion();

		if (selection == null || selection.getSize() == 0) {
			putValue("ShortDescription", "Cannot delete empty alignment selection");
			setEnabled(false);
		} else {
			List<Sequence> sequencesToBeDeleted = getSelectedSequences(alignment);
			// Deletion is blocked only when both conditions hold: every row is selected and the
			// merged selection spans the whole alignment length. Overlaps are merged first so that
			// shared columns are not counted twice. For example, two intervals sharing 5 columns
			// would otherwise add those 5 twice and could falsely reach the alignment length.
			if (sequencesToBeDeleted.size() == alignment.getSequenceCount()
					&& RegionTools.getOrderedRegionWithoutOverlaps(selection).getSize() == alignment.getLength()) {

				putValue("ShortDescription", "Cannot delete all columns");
				setEnabled(false);
			} else {
				setEnabled(true);
				{
					// A null tooltip clears any message left from an earlier disabled state.
					putValue("ShortDescription", null);
				}
			}
		}
	}

	public double getVersion() {
		return 1;
	}

	public String getClassKey() {
		return "DeleteAlignmentSelectionAction";
	}

	public String getName() {
		return "Delete Selection";
	}

	public int getPreferredMenuLocation() {
		return 44;
	}

	protected void execute(ActionEvent e) {
		AlignmentEditor aEditor = (AlignmentEditor) editor;
		Alignment alignment = aEditor.getAlignment();

		// Alignment permission is checked before anything is computed, so a refusal leaves the
		// alignment untouched.
		if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment,
				manager.getCurrentMainFrame()))
			return;

		Region selection = alignment.getSelection().getRegion();
		// The selection is reduced to ordered, non-overlapping intervals with an undefined strand.
		// The history text and the per-row coordinate conversion below then both see a plain
		// column range.
		selection = RegionTools.getOrderedRegionWithoutOverlaps(selection);
		selection = selection.getRegionOnStrand(Region.STRAND_UNDEFINED);

		// Only rows whose selected columns map to sequence positions need insert/delete
		// permission. Other selected rows are left out of this list.
		List<Sequence> sequencesToBeDeleted = getSequencesInRegion(alignment);
		if (!PermissionToolsUi.seekPermissionCheckReserved(sequencesToBeDeleted,
				Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.NO_PERMISSIONS, alignment, manager
						.getCurrentMainFrame()))
			return;

		// The history names every selected row, including rows that lose no positions.
		List<Sequence> selectedSequences = getSelectedSequences(alignment);
		HistoryEntry alignmentHistory = new HistoryEntry("Deleted selection", manager);
		alignmentHistory.addParameterEntry("Deleted region", selection.toUserString());
		String selectedSequencesString;
		// A full row selection is written as "all" instead of listing every name.
		if (selectedSequences.size() == alignment.getSequenceCount()) {
			selectedSequencesString = "all";
		} else {
			StringBuffer selectedSequencesBuffer = new StringBuffer();
			for (Sequence selectedSequence : selectedSequences) {
				if (selectedSequencesBuffer.length() > 0)
					selectedSequencesBuffer.append(" | ");
				selectedSequencesBuffer.append(selectedSequence.getName());
			}
			selectedSequencesString = selectedSequencesBuffer.toString();

		}
		alignmentHistory.addParameterEntry("Sequences", selectedSequencesString);

		// Everything up to endUndoAndEventBlock forms one undo step. The two blocks are closed in
		// the reverse of the order they are opened.
		alignment.startUndoAndEventBlock("delete selection");
		alignment.startNoChildHistoriesBlock();
		for (Sequence sequence : sequencesToBeDeleted) {
			int sequenceIndex = alignment.getSequenceNumber(sequence);
			// Each row's deleted part comes from converting the column region into that row's own
			// positions, using an indexer bound to its row number.
			Region sequenceRegionToBeDeleted = RegionTools.convertFromAlignmentCoordinates(selection,
					new AlignmentSequenceIndexer(alignment, sequenceIndex));
			HistoryEntry sequenceHistoryEntry = new HistoryEntry("Region deleted", manager);
			sequenceHistoryEntry.addParameterEntry("Region", sequenceRegionToBeDeleted.toUserString());
			// The removed residues are copied into the alignment history only for regions under
			// 200 positions, adding one "Sequence deleted" entry per such row.
			if (sequenceRegionToBeDeleted.getSize() < 200)
				alignmentHistory.addParameterEntry("Sequence deleted", sequence.getSubsequence(
						sequenceRegionToBeDeleted).getString());

			// The audit region starts and ends at the first deleted position of the row.
			AuditHelper.addAuditInformation(this.manager, sequence, sequenceHistoryEntry, new Region(
					sequenceRegionToBeDeleted.getFirstPos(), sequenceRegionToBeDeleted.getFirstPos()));

			sequence.addHistory(sequenceHistoryEntry);
		}
		// Removal comes after the loop because the conversions above must read each row before it
		// changes.
		AlignmentTools.removeSelection(alignment);
		alignment.addHistory(alignmentHistory);
		alignment.endNoChildHistoriesBlock();
		alignment.endUndoAndEventBlock();

	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/delete_selection");
	}

	/**
	 * Returns the selected rows in alignment order, whether or not they hold positions inside the
	 * selection.
	 */
	private List<Sequence> getSelectedSequences(Alignment alignment) {
		AlignmentSelection selection = alignment.getSelection();
		List<Sequence> sequencesToBeDeleted = new ArrayList<Sequence>(alignment.getSequenceCount());
		for (int i = 0; i < alignment.getSequenceCount(); i++)
			if (selection.isSequenceSelected(i))
				sequencesToBeDeleted.add(alignment.getSequence(i));
		return sequencesToBeDeleted;
	}

	/**
	 * Adds each selected row at most once: the break stops at the first interval that maps to a
	 * non-empty sequence region. The list is empty when no selected interval maps to positions in
	 * any selected row.
	 */
	private List<Sequence> getSequencesInRegion(Alignment alignment) {
		AlignmentSelection selection = alignment.getSelection();

		Region selectionRegion = selection.getRegion();
		List<Sequence> sequencesToBeDeleted = new ArrayList<Sequence>();
		for (int i = 0; i < alignment.getSequenceCount(); i++)
			if (selection.isSequenceSelected(i)) {
				for (Interval selectionInterval : selectionRegion) {
					Region sequenceRegionToBeDeleted = RegionTools.convertFromAlignmentCoordinates(
							selectionInterval, new AlignmentSequenceIndexer(alignment, i));
					if (sequenceRegionToBeDeleted.getMaxLength() > 0) {
						sequencesToBeDeleted.add(alignment.getSequence(i));
						break;
					}

				}

			}
		return sequencesToBeDeleted;
	}

}
