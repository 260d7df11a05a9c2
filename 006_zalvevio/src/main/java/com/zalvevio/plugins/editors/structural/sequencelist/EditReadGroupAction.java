/*
 * Lets the user edit the read group attached to a nucleotide sequence list through a dialog.
 * Permissions are checked before the dialog opens and again after the user confirms, and each
 * failure shows an information message and stops the edit. A confirmed result replaces the list's
 * read group inside an undo and event block and adds a history entry describing the change.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.clc.plugins.editors.structural.AbstractEditAction;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;

class EditReadGroupAction extends AbstractEditAction {

	// Class variables
	private static final long serialVersionUID = 1L;

	// Fields
	private final NucleotideSequenceList list;

	// Constructors
	public EditReadGroupAction(ClcObjectInfoEditorContributionInput input) {
		super(input);
		// The list is cast and kept once at construction, so every execute call edits the object
		// the action was built for.
		list = (NucleotideSequenceList)input.getObject();
	}

	// Methods
	@Override
	protected void execute(ActionEvent e) throws Exception {
		if (!hasPermissions()) return;

		ReadGroup readGroup = list.getReadGroup();
		ReadGroupDialog dialog = new ReadGroupDialog(manager.getCurrentMainFrame(), readGroup, input.getWidgetBackground());

		dialog.setVisible(true);
		// Checking permissions again after the dialog closes means that a permission lost while
		// the dialog was open discards the user's edits.
		if (dialog.getLastUserResponse() == ClcDialog.USER_CONFIRMED && hasPermissions()) {
			ReadGroup newReadGroup = dialog.getResult();
			assert newReadGroup != null;

			list.startUndoAndEventBlock("Read Group Information Changed");
			
			HistoryEntry entry = new HistoryEntry("Read group information changed", getManager());
			// The old group is logged before setReadGroup replaces it, since afterwards only the
			// new one is reachable from the list.
			addReadGroupStatusToEntry(entry, readGroup, newReadGroup);
			list.setReadGroup(newReadGroup);
			list.addHistory(entry);

			list.endUndoAndEventBlock();
		}
	}

	/**
	 * Checks whether the user has permission to edit the associated object.
	 * If not, an information dialog is shown to the user and false is returned.
	 * @return true if the user has permission, false otherwise.
	 */
	private boolean hasPermissions() {
		String warning = checkPermissions();

		if (warning != null) {
			ClcMessages.showInformation(manager.getCurrentMainFrame(), "Cannot change read group information: " + warning, "Cannot change read group information");
			return false;
		}
		return true;
	}

	/**
	 * With no previous group, logs the new ID, platform and sample name. Otherwise it logs old and
	 * new platform only when the two platforms differ under !=, so a change to just the ID or
	 * sample name adds no parameters.
	 */
	private void addReadGroupStatusToEntry(HistoryEntry entry, ReadGroup oldGroup, ReadGroup newGroup) {
		if (oldGroup == null) {
			entry.addParameterEntry("New ID", ReadGroupInfoDescriber.getIdString(newGroup));
			entry.addParameterEntry("New platform", ReadGroupInfoDescriber.getPlatformString(newGroup));
			entry.addParameterEntry("New sample name", ReadGroupInfoDescriber.getSampleString(newGroup));
		} else {
			if (oldGroup.getPlatform()!=newGroup.getPlatform()){
				entry.addParameterEntry("Old platform", ReadGroupInfoDescriber.getPlatformString(oldGroup));
				entry.addParameterEntry("New platform", ReadGroupInfoDescriber.getPlatformString(newGroup));
			}
		}
	}

}
