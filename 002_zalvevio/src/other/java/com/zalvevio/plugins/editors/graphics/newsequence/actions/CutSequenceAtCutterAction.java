/*
 * Cuts one sequence of a list editor at the single restriction site in the inherited site
 * (sequence, cutter, hit). execute first asks for three permissions and returns with no change if
 * any is refused. It then records the sequence and enzyme names in a history entry. Finally it
 * hands the list, the sequence's index in the list, the cutter, the hit and that entry to
 * RestrictionSiteTools.cutSequenceAtCutter. The editor is cast to SequenceListEditor, so the
 * action only works with list editors.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;

public class CutSequenceAtCutterAction extends AbstractSequenceCutterAction {

	private static final long serialVersionUID = 6510144419029421158L;

	@Override
	protected void execute(ActionEvent e) throws PersistenceException {
		// Check if the Sequence is locked or does not have proper permission to do this.
		try {
			// Residue insert/delete permission is needed on the sequence itself. A refusal returns
			// silently, and a PersistenceException is rethrown unchanged.
			if (!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, site.sequence, this.manager.getCurrentMainFrame())) {
				return;
			}
		} catch (PersistenceException ex) {
			throw ex;
		}
		SequenceList sequenceList = ((SequenceListEditor) editor).getSequenceList();
		// Does this user have permission to to do this operation?
		try {
			// Both deleting and inserting sequences in the list must be allowed before any change
			// is made.
			if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES,
					sequenceList, this.manager.getCurrentMainFrame())) {
				return;
			}
		} catch (PersistenceException ex) {
			throw ex;
		}
		try {
			if (!PermissionToolsUi.seekPermission(sequenceList, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES,
					sequenceList, this.manager.getCurrentMainFrame())) {
				return;
			}
		} catch (PersistenceException ex) {
			throw ex;
		}

		// Initialise history collector
		HistoryEntry hist = new HistoryEntry("Cut sequence at restriction site", this.manager);

		// The history entry is handed to the cut call rather than added to the list here.
		hist.addParameterEntry("Sequence", site.sequence.getName());
		hist.addParameterEntry("Enzyme", site.cutter.getName());

		// Make cut
		RestrictionSiteTools.cutSequenceAtCutter(sequenceList, sequenceList.getSequenceNumber(site.sequence.getId()),
				site.cutter, site.hit, this.manager, hist);
	}

	@Override
	public int getPreferredMenuLocation() {
		// Location 10 places this entry before the whole-sequence cut (15) and the whole-list cut
		// (20).
		return 10;
	}

	@Override
	public String getName() {
		// The name reads site.cutter, so site must be set before the menu asks for it.
		return "Cut Sequence at This " + site.cutter.getName() + " Site";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "CutSequenceAtCutterAction";
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/cut_sequence_at_this_site");
	}

}
