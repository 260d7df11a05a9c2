/*
 * Action that cuts one sequence of the edited list at all sites of one restriction enzyme and puts
 * the pieces where the sequence was. After the same three permission checks as the other cutter
 * actions, it reads the sequence's position. Then, within one undo-and-event block, it removes the
 * sequence, inserts the pieces from that position onward, adds a history entry to the list and
 * closes the block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.List;

public class CutSequenceUsingCutterAction extends AbstractSequenceCutterAction {

	private static final long serialVersionUID = 4898141559837545068L;

	protected void execute(ActionEvent e) {
		
		// Permission checks
		if(!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, site.sequence,manager.getCurrentMainFrame()))
			return;
		SequenceList list = ((SequenceListEditor)editor).getSequenceList();
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;
		
		// The position is read before any change, so it is the slot the pieces will fill.
		int sequenceNumber = list.getSequenceNumber(site.sequence.getId());

		list.startUndoAndEventBlock("restriction cut");

		int cutterIndex = infoProviderModel.getCutterIndex(site.cutter);
		// Cut positions are the entry of getCutsForSequence at the cutter's index, the same lookup
		// the list-wide action uses.
		List<Sequence> newList = RestrictionSiteTools.cutSequence(site.sequence, site.cutter, infoProviderModel
				.getCutsForSequence(site.sequence)[cutterIndex]);
		// remove the original sequence
		list.removeSequence(sequenceNumber);
		// insert the new parts
		for(Sequence s : newList) {
			// Advancing the index after each insert keeps the pieces in returned order; for
			// example, with the original at index 2, piece P1 lands at 2 and P2 at 3, ahead of the
			// sequences that followed.
			list.addSequence(sequenceNumber, s);
			sequenceNumber++;
		}

		HistoryEntry entry = new HistoryEntry("Cut sequence using restriction enzyme", manager);
		entry.addParameterEntry("Sequence", site.sequence.getName());
		entry.addParameterEntry("Enzyme", site.cutter.getName());
		// The entry goes to the list inside the block, so it belongs to the same undo step as the
		// cut.
		list.addHistory(entry);

		list.endUndoAndEventBlock();
	}

	public int getPreferredMenuLocation() {
		return 15;
	}

	public String getName() {
		return "Cut Sequence at All " + site.cutter.getName() + " Sites";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "CutSequenceUsingCutterAction";
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
