/*
 * Cuts every sequence of a list editor at all sites of the chosen cutter and replaces the list
 * contents with the resulting fragments. After three permission checks, it does all of its work
 * inside one undo and event block. Inside that block it collects fragments in list order, removes
 * every sequence, re-adds the fragments and attaches a history entry.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class CutSequenceListUsingCutterAction extends AbstractSequenceCutterAction {

	private static final long serialVersionUID = -3957069611793667104L;

	@SuppressWarnings("boxing")
	@Override
	protected void execute(ActionEvent e) {
		SequenceList sequenceList = ((SequenceListEditor) editor).getSequenceList();
		// Check if the SequenceList is locked or does not have proper permission to do this.
		if (!PermissionToolsUi.seekPermission(sequenceList.asListOfSequences(), Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, null, this.manager.getCurrentMainFrame())) {
			return;
		}
		if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES,
				sequenceList, this.manager.getCurrentMainFrame())) {
			return;
		}
		if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES,
				sequenceList, this.manager.getCurrentMainFrame())) {
			return;
		}
		// The block opens only after every check has passed, so a refusal never leaves it open.
		// All changes up to endUndoAndEventBlock form one undo step.
		sequenceList.startUndoAndEventBlock("restriction cut");
		List<Sequence> fragmentsList = new ArrayList<Sequence>();
		// ind selects this cutter's row in the provider's cut table; getCuts(sequence)[ind] gives
		// that cutter's cut positions on the sequence.
		int ind = siteInfoProvider.getCutterIndex(site.cutter);
		MovableSequenceIterator it = sequenceList.getSequenceIterator();
		while (it.hasNext()) {
			Sequence sequence = it.next();
			// Sequences with trace data are kept whole but still re-added in their original place
			// in the order.
			if (TraceDataTools.hasTraceData(sequence)) {
				fragmentsList.add(sequence);
				continue;
			}
			int[] pos = siteInfoProvider.getCuts(sequence)[ind];
			// Fragments are appended in list order. For example, [A, B], where A cuts into A1 and
			// A2 and B has trace data, becomes [A1, A2, B].
			List<Sequence> fragments = RestrictionSiteTools.cutSequence(sequence, site.cutter, pos);
			fragmentsList.addAll(fragments);
		}
		// Removing from the last index down means each removal leaves the remaining lower indices
		// unchanged.
		for (int i = sequenceList.size() - 1; i >= 0; i--) {
			sequenceList.removeSequence(i);
		}
		for (Sequence sequence : fragmentsList) {
			// addSequence without an index appends, which keeps the collected order.
			sequenceList.addSequence(sequence);
		}
		HistoryEntry hist = new HistoryEntry("Cut all sequences using restriction enzyme", this.manager);
		hist.addParameterEntry("Enzyme", site.cutter.getName());
		sequenceList.addHistory(hist);

		sequenceList.endUndoAndEventBlock();
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	@Override
	public String getName() {
		return "Cut All Sequences at All " + site.cutter.getName() + " Sites";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "CutSequenceListUsingCutterAction";
	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

}
