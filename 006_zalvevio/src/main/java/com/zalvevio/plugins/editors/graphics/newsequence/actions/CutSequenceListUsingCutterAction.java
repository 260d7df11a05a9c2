/*
 * Action that cuts every sequence in the edited list at all sites of one restriction enzyme and
 * replaces the list contents with the pieces. It first runs three permission checks: residue edits
 * on all sequences, then deleting and inserting list sequences. Inside one undo-and-event block it
 * collects the new sequences, empties the list from the end, re-adds them in order, adds a history
 * entry to the list and closes the block. Each sequence's cut positions come from
 * infoProviderModel, picked by the cutter's index.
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

	protected void execute(ActionEvent e) {
		// Permission checks
		SequenceList list = ((SequenceListEditor) editor).getSequenceList();
		// Residue permission is requested for all sequences at once through asListOfSequences,
		// with null in the position where the other checks pass their target.
		if(!PermissionToolsUi.seekPermission(list.asListOfSequences(), Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
				null, manager.getCurrentMainFrame()))
			return;
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;

		// Running it
		list.startUndoAndEventBlock("restriction cut");

		List<Sequence> newSeqs = new ArrayList<Sequence>();

		// getCutsForSequence returns an array per sequence, and this index selects the entry for
		// the chosen enzyme.
		int cutterIndex = infoProviderModel.getCutterIndex(site.cutter);

		MovableSequenceIterator i = list.getSequenceIterator();
		while(i.hasNext()) {
			Sequence seq = i.next();
			// If sequence has trace data it must not be cut
			if(TraceDataTools.hasTraceData(seq)) {
				// Sequences with trace data are kept whole, in their original place relative to
				// the cut pieces.
				newSeqs.add(seq);
			}
			// otherwise cut it
			else {
				// Pieces are appended in the order cutSequence returns them; for example, [A,
				// B(trace), C] with A cut into A1, A2 and C into C1 becomes [A1, A2, B, C1].
				newSeqs.addAll(RestrictionSiteTools.cutSequence(seq, site.cutter, infoProviderModel
						.getCutsForSequence(seq)[cutterIndex]));
			}
		}
		// now remove all old sequences
		for(int index = list.size() - 1; index >= 0; index--)
			list.removeSequence(index);

		// and add the newly cut ones
		for(Sequence sequence : newSeqs)
			list.addSequence(sequence);

		// By this point the list has been emptied from the last index down and refilled in newSeqs
		// order; the history entry names only the enzyme.
		HistoryEntry entry = new HistoryEntry("Cut all sequences using restriction enzyme", manager);
		entry.addParameterEntry("Enzyme", site.cutter.getName());
		list.addHistory(entry);

		list.endUndoAndEventBlock();
	}

	public int getPreferredMenuLocation() {
		return 20;
	}

	public String getName() {
		return "Cut All Sequences at All " + site.cutter.getName() + " Sites";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "CutSequenceListUsingCutterAction";
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
