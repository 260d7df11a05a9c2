/*
 * Action that cuts one sequence of the edited list at a single restriction site, taken from the
 * site (sequence, cutter, hit) held by AbstractSequenceCutterAction. execute asks for three
 * permissions in turn: residue insert/delete on the sequence, then deleting and inserting list
 * sequences. It stops at the first refusal. It then builds a history entry naming the sequence and
 * enzyme, and passes the list, the sequence's index, the cutter, the hit and the entry to
 * RestrictionSiteTools.cutSequenceAtCutter.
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

	protected void execute(ActionEvent e) throws PersistenceException {

		// Permission checks
		if(!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, site.sequence, manager.getCurrentMainFrame()))
			return;
		
		// The cast assumes a SequenceListEditor; any other editor type throws ClassCastException
		// here, after the first permission prompt.
		SequenceList list = ((SequenceListEditor)editor).getSequenceList();
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;
		if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, list, manager
				.getCurrentMainFrame()))
			return;
		
		// Perform action
		HistoryEntry entry = new HistoryEntry("Cut sequence at restriction site", manager);
		entry.addParameterEntry("Sequence", site.sequence.getName());
		entry.addParameterEntry("Enzyme", site.cutter.getName());

		// The position is looked up by the sequence's ID in the current list contents.
		int index = list.getSequenceNumber(site.sequence.getId());
		// No undo block or addHistory call is made here; the history entry is handed to the tool
		// together with the exact hit.
		RestrictionSiteTools.cutSequenceAtCutter(list, index, site.cutter, site.hit, manager, entry);
	}

	public int getPreferredMenuLocation() {
		return 10;
	}

	public String getName() {
		// The label embeds the enzyme name; for example, an enzyme named EcoRI gives "Cut Sequence
		// at This EcoRI Site".
		return "Cut Sequence at This " + site.cutter.getName() + " Site";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "CutSequenceAtCutterAction";
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/cut_sequence_at_this_site");
	}
}
