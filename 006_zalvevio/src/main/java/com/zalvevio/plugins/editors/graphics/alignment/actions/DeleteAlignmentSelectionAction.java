/*
 * Removes the selected alignment columns from the selected sequence rows, and keeps the action
 * disabled when there is nothing to delete. setContext and execute both read the alignment's
 * current selection, so execute relies on setContext having enabled the action for that same
 * selection. execute first asks for permission to change the alignment. It then narrows the
 * selected rows to those with residues inside the region and asks for residue-deletion permission
 * on them. It writes history and audit entries for each of them and finally removes the selection,
 * all inside one undo-and-event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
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

import javax.swing.Action;

/*
 * Deletes the current selection in an alignment.
 */
public class DeleteAlignmentSelectionAction extends
		AbstractSequenceTypeFeatureAction {
	private static final long serialVersionUID = 4068778384695918920L;

	public static final String PLUGIN_GROUP = "free";

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Adds the action to the group shared by the other selection-editing actions, so it is
		// offered together with them.
		manager.getActionManager().findActionGroup(
				"AlignmentSelectionEditActionGroup").addAction(this);
	}

	/**
	 * Runs the same base initialisation as init but never adds the action to the action group.
	 */
	public void initNoRegistering(WorkbenchManager manager) {
		super.init(manager);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence,
			FeatureInfo info) {
		super.setContext(editor, sequence, info);
		// The editor is cast to AlignmentEditor and then to AlignmentCanvasRendererContext, so an
		// editor that is not both throws ClassCastException here.
		Alignment alignment = ((AlignmentCanvasRendererContext)
				(AlignmentEditor) editor).getEditorModel().getAlignment();
		AlignmentSelection selection = alignment.getSelection();
		Region selectionRegion = selection.getRegion();
		// A null region and a region of size zero are treated the same way: the action is disabled
		// and its tooltip explains why.
		if (selectionRegion == null || selectionRegion.getSize() == 0) {
			this.putValue(Action.SHORT_DESCRIPTION,
					"Cannot delete empty alignment selection");
			this.setEnabled(false);
			return;
		}
		List<Sequence> sequences = getIncludedSequences(alignment);
		// The all-columns check applies only when every row is selected; with at least one
		// unselected row, a selection covering every column still leaves the action enabled.
		if (sequences.size() == alignment.getSequenceCount()) {
			// The region is normalised before its size is compared with the alignment length; the
			// raw region from the selection is not compared.
			Region reducedRegion = RegionTools
					.getOrderedRegionWithoutOverlaps(selectionRegion);
			if (reducedRegion.getSize() == alignment.getLength()) {
				this.putValue(Action.SHORT_DESCRIPTION,
						"Cannot delete all columns");
				this.setEnabled(false);
				return;
			}

		}
		// The same action object is reused for each new context, so a disabled state and tooltip
		// from an earlier call are reset here.
		setEnabled(true);
		this.putValue(Action.SHORT_DESCRIPTION, null);

	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "DeleteAlignmentSelectionAction";
	}

	@Override
	public String getName() {
		return "Delete Selection";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 44;
	}

	protected void execute(ActionEvent e) {
		Alignment alignment = ((AlignmentCanvasRendererContext)
				(AlignmentEditor) editor).getEditorModel()
				.getAlignment();

		// If the alignment permission is refused, the method returns before anything is changed or
		// logged.
		if (!PermissionToolsUi.seekPermission(alignment,
				Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment, manager
						.getCurrentMainFrame()))
			return;

		AlignmentSelection selection = alignment.getSelection();

		Region region = RegionTools.getOrderedRegionWithoutOverlaps(selection
				.getRegion());
		// The strand is dropped from the normalised region, and this region is used both for the
		// history text and for the per-sequence coordinate conversion.
		region = region.getRegionOnStrand(Region.STRAND_UNDEFINED);

		// Only rows that actually have residues inside the region are asked for residue-deletion
		// permission; selected rows covering only gaps are left out.
		List<Sequence> editedSequences = getEditedSequences(alignment);

		if (!PermissionToolsUi.seekPermissionCheckReserved(editedSequences,
				Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.NO_PERMISSIONS,
				alignment, manager.getCurrentMainFrame()))
			return;

		// Unlike editedSequences, this list holds every selected row, and it is used only to
		// describe the deletion in the history entry.
		List<Sequence> includedSequences = getIncludedSequences(alignment);

		HistoryEntry alignmentHistoryEntry = new HistoryEntry(
				"Deleted selection", manager);
		alignmentHistoryEntry.addParameterEntry("Deleted region", region
				.toUserString());
		String includedSequencesString;
		// The entry says "all" when every row is selected; otherwise it joins the names, e.g. rows
		// "a" and "c" give "a | c".
		if (includedSequences.size() == alignment.getSequenceCount())
			includedSequencesString = "all";
		else {
			StringBuffer sb = new StringBuffer();
			for (Sequence sequence : includedSequences) {
				if (sb.length() > 0)
					sb.append(" | ");
				sb.append(sequence.getName());
			}
			includedSequencesString = sb.toString();
		}
		alignmentHistoryEntry.addParameterEntry("Sequences",
				includedSequencesString);

		// Start actual deleting...
		alignment.startUndoAndEventBlock("delete selection");
		// Both blocks are opened before the first change and closed in reverse order after the
		// last one, so the history entries and the removal happen inside them.
		alignment.startNoChildHistoriesBlock();

		for (Sequence sequence : editedSequences) {
			int seqNum = alignment.getSequenceNumber(sequence);
			// Converts the column region into this sequence's own residue positions through an
			// indexer bound to its row number.
			Region seqRegion = RegionTools.convertFromAlignmentCoordinates(
					region, new AlignmentSequenceIndexer(alignment, seqNum));
			HistoryEntry sequenceHistoryEntry = new HistoryEntry(
					"Region deleted", manager);
			sequenceHistoryEntry.addParameterEntry("Region", seqRegion
					.toUserString());
			// Residue text is logged only for short deletions: 150 residues are written into the
			// alignment entry, 250 are not.
			if (seqRegion.getSize() < 200)
				alignmentHistoryEntry.addParameterEntry("Sequence deleted",
						sequence.getSubsequence(seqRegion).getString());

			// The audit region has zero length and starts at the first deleted residue position.
			AuditHelper.addAuditInformation(this.manager, sequence,
					sequenceHistoryEntry, new Region(seqRegion.getFirstPos(),
							seqRegion.getFirstPos()));

			sequence.addHistory(sequenceHistoryEntry);
		}

		// The removal runs after the loop because the loop reads each deleted subsequence, which
		// has to happen while those residues still exist.
		AlignmentTools.removeSelection(alignment);
		alignment.addHistory(alignmentHistoryEntry);

		alignment.endNoChildHistoriesBlock();
		alignment.endUndoAndEventBlock();
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/delete_selection");
	}

	/**
	 * Returns every selected row in alignment order, whether or not it has residues in the
	 * selected columns.
	 */
	private List<Sequence> getIncludedSequences(Alignment alignment) {
		AlignmentSelection selection = alignment.getSelection();

		List<Sequence> includedSeqs = new ArrayList<Sequence>(alignment
				.getSequenceCount());
		for (int i = 0; i < alignment.getSequenceCount(); i++)
			if (selection.isSequenceSelected(i))
				includedSeqs.add(alignment.getSequence(i));

		return includedSeqs;
	}

	/**
	 * Returns the selected rows for which at least one selected interval converts to a sequence
	 * interval with a max length above zero.
	 */
	private List<Sequence> getEditedSequences(Alignment alignment) {
		AlignmentSelection selection = alignment.getSelection();
		Region region = selection.getRegion();

		List<Sequence> editedSequences = new ArrayList<Sequence>();
		sequenceLoop: for (int i = 0; i < alignment.getSequenceCount(); i++) {
			if (!selection.isSequenceSelected(i))
				continue;
			for (Interval interval : region) {
				Interval seqInterval = RegionTools
						.convertFromAlignmentCoordinates(interval,
								new AlignmentSequenceIndexer(alignment, i));

				if (seqInterval.getMaxLength() > 0) {
					editedSequences.add(alignment.getSequence(i));
					// The labelled continue moves on to the next row after the first matching
					// interval, so each sequence is added at most once.
					continue sequenceLoop;
				}
			}

		}

		return editedSequences;
	}
}
