/*
 * Lets the user view and change whether a nucleotide sequence list is treated as paired, with
 * which distances and with which read orientation. execute refuses with an information message if
 * the list cannot be paired or editing is not permitted. Otherwise it reads the current status,
 * shows it in a dialog and, on confirmation, applies the new status inside one undo and event
 * block. A history entry records both the old and new values.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.clc.plugins.editors.structural.AbstractEditAction;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.plugins.editors.structural.sequencelist.PairedStatusDialog.PairedStatus;

import java.awt.event.ActionEvent;

public class EditPairedStatusAction extends AbstractEditAction {

	// Class variables
	private static final long serialVersionUID = 1L;

	// Constructors
	public EditPairedStatusAction(ClcObjectInfoEditorContributionInput input) {
		super(input);
	}

	// Methods
	@Override
	protected void execute(ActionEvent e) throws Exception {
		// The input object is cast directly, so an object of any other type fails here with a
		// ClassCastException.
		NucleotideSequenceList list = (NucleotideSequenceList)input.getObject();

		String warning = null;
		// The length check comes first, so permissions are only checked for lists that could be
		// paired at all; either failure leaves a non-null warning.
		if (!PairedSequenceListTools.canBeValidPairedSequenceList(list)) {
			warning = "The list's length is odd";
		} else {
			warning = checkPermissions();
		}

		if (warning != null) {
			ClcMessages.showInformation(manager.getCurrentMainFrame(), "Cannot change paired status: " + warning, "Cannot change paired status");
		} else {
			// The current status is read before the dialog opens, so it both seeds the dialog and
			// is later logged as the old value.
			boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(list);
			PairedStatus pairedStatus;
			if (isPaired) {
				pairedStatus = PairedStatus.createPaired(PairedSequenceListTools.getMinDistance(list),
						PairedSequenceListTools.getMaxDistance(list), PairedSequenceListTools.getReadOrientation(list));
			} else {
				pairedStatus = PairedStatus.createNotPaired();
			}

			PairedStatusDialog dialog = new PairedStatusDialog(manager.getCurrentMainFrame(), pairedStatus, input.getWidgetBackground());
			dialog.setVisible(true);
			if (dialog.getLastUserResponse() == ClcDialog.USER_CONFIRMED) {
				PairedStatus newPairedStatus = dialog.getResult();

				// The block is opened before any change and closed after the history is added, so
				// the paired setting and its history entry form one undoable step.
				list.startUndoAndEventBlock("Paired Information Change");
				
				HistoryEntry entry = new HistoryEntry("Paired information changed", getManager());
				// Prefixes give keys such as "Old status" or "New minimum distance", so both
				// statuses fit in the same entry.
				addPairedStatusToEntry(entry, "Old ", pairedStatus);
				addPairedStatusToEntry(entry, "New ", newPairedStatus);
				
				if (newPairedStatus.isPaired()) {
					PairedSequenceListTools.setPairedSequenceList(list, newPairedStatus.getReadOrientation(), newPairedStatus.getMinDistance(), newPairedStatus.getMaxDistance());
				} else {
					PairedSequenceListTools.removePairedSequenceList(list);
				}
				
				list.addHistory(entry);
				list.endUndoAndEventBlock();
			}
		}
	}

	/**
	 * Always adds a status parameter; for a paired status it also adds the two distances and the
	 * orientation, so an unpaired status contributes one entry and a paired one four.
	 */
	private void addPairedStatusToEntry(HistoryEntry entry, String prefix, PairedStatus pairedStatus) {
		entry.addParameterEntry(prefix + "status", pairedStatus.isPaired() ? "Paired" : "Unpaired");
		if (pairedStatus.isPaired()) {
			entry.addParameterEntry(prefix + "minimum distance", Integer.toString(pairedStatus.getMinDistance()));
			entry.addParameterEntry(prefix + "maximum distance", Integer.toString(pairedStatus.getMaxDistance()));
			entry.addParameterEntry(prefix + "orientation", pairedStatus.getReadOrientation().toString());
		}
	}

}
