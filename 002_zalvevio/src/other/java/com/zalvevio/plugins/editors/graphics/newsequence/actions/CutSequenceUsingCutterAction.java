/*
 * Cuts the site's sequence at every position of the chosen cutter and replaces it, in place within
 * the list, with the fragments. Three permission checks come first, and any refusal returns with
 * no change. The removal, the insertions and the history entry are then made inside one undo and
 * event block.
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

	@SuppressWarnings("boxing")
	@Override
	protected void execute(ActionEvent e) {
		SequenceList sequenceList;
		if (!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, site.sequence, this.manager.getCurrentMainFrame())) {
			return;
		}
		sequenceList = ((SequenceListEditor) editor).getSequenceList();
		
		if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, sequenceList,
				this.manager.getCurrentMainFrame())) {
			return;
		}
		
		if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, sequenceList,
				this.manager.getCurrentMainFrame())) {
			return;
		}
		// The sequence's position is looked up by id before anything is removed, because the
		// fragments go back into that slot.
		int ri = sequenceList.getSequenceNumber(site.sequence.getId());
		sequenceList.startUndoAndEventBlock("restriction cut");
		int ind = siteInfoProvider.getCutterIndex(site.cutter);
		// The provider's cut table is indexed by sequence and then by cutter index, which gives
		// this cutter's positions on the sequence.
		int[] pos = siteInfoProvider.getCuts(site.sequence)[ind];
		List<Sequence> fragments = RestrictionSiteTools.cutSequence(site.sequence, site.cutter, pos);
		// The fragments are inserted at ri, ri+1 and so on after the removal. For example, [X, S,
		// Y] with S cut into S1 and S2 becomes [X, S1, S2, Y].
		sequenceList.removeSequence(ri);
		for (Sequence sequence2 : fragments) {
			sequenceList.addSequence(ri, sequence2);
			ri++;
		}
		HistoryEntry hist = new HistoryEntry("Cut sequence using restriction enzyme", this.manager);
		hist.addParameterEntry("Sequence", site.sequence.getName());
		hist.addParameterEntry("Enzyme", site.cutter.getName());
		// History is added to the list, naming both the cut sequence and the enzyme.
		sequenceList.addHistory(hist);
		sequenceList.endUndoAndEventBlock();
	}

	@Override
	public int getPreferredMenuLocation() {
		// Location 15 places this entry between the single-site cut (10) and the whole-list cut
		// (20).
		return 15;
	}

	@Override
	public String getName() {
		return "Cut Sequence at All " + site.cutter.getName() + " Sites";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "CutSequenceUsingCutterAction";
	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}


}
