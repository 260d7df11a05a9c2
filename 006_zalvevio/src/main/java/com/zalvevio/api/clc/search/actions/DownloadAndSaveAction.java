/*
 * Asks the user where to store the records behind the inherited search summaries, then prepares a
 * download for them. The ids are collected and a busy placeholder is offered in a wizard-like save
 * panel. If a panel comes back, a `DownloadProcess` is created that does not open its result at
 * the end and is bound to the placeholder. The chosen location becomes the placeholder's
 * destination, and the panel is then deregistered and cleaned up.
 */
package com.zalvevio.api.clc.search.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * DownloadAndSaveAction
 * 
 */
public class DownloadAndSaveAction extends DownloadAction implements
		Cleanupable {
	private static final long serialVersionUID = 4308470824576162806L;

	public DownloadAndSaveAction() {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "downloadAndSaveAction";
	}

	@Override
	public String getName() {
		return "Download and Save";
	}

	@Override
	public boolean invokesDialog() {
		// Returns true because `execute` opens a save-location panel before anything is
		// downloaded.
		return true;
	}

	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	protected void execute(final ActionEvent e) {
		if (Null.isEmpty(summaries)) {
			throw new IllegalStateException("Nothing set to download");
		}
		String db = null;
		String[] ids = new String[summaries.length];
		// As in the open action, each summary adds its id in order. The last summary's `db` is the
		// one passed to the process.
		for (int i = 0; i < summaries.length; i++) {
			SeqDbSummary tmpSum = summaries[i];
			ids[i] = tmpSum.getDownloadId();
			db = tmpSum.db;
		}
		BusyClcObject busyCLCObject = BusyClcObject.createNamed();
		SaveAsPanel panel = SaveAsPanel.getWizardLikeSavePanel(manager
				.getCurrentMainFrame(), new ClcObject[] { busyCLCObject },
				manager, "Select location for element(s)", false, "");

		// A null panel skips the rest of the method, so no process is created and no destination
		// is set.
		if (panel != null) {
			panel.register();
			DownloadProcess process = new DownloadProcess(getManager(), db, ids,
					busyCLCObject, summaries.length);
			process.setOpenAtEnd(false);
			busyCLCObject.setControllingProcess(process);
			final ClcObject[] selectedObjects = panel.getSelectedObjects();
			// A destination is set only when exactly one object is selected. With none or several
			// selected, this method sets no destination.
			if (selectedObjects != null && selectedObjects.length == 1) {
				ClcObject clcObject = selectedObjects[0];
				PersistenceContainer pc;
				// A selected folder supplies its own persistence container. Any other object
				// supplies its parent, so the result is stored next to that object.
				if (clcObject instanceof FolderObject) {
					pc = ((FolderObject) clcObject).getPersistenceContainer();
				} else {
					pc = clcObject.getParent();
				}
				busyCLCObject.setDestination(pc);
			}

			// The panel is released only after its selection has been read, because the selection
			// is needed for the destination.
			panel.deRegister();
			panel.cleanNavigators();
			panel.cleanup();
		}
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/download_and_save");
	}
}
