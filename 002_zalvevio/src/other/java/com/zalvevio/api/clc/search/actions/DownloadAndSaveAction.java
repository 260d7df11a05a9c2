/*
 * Menu action that downloads the entries set through setContext into a location the user picks
 * instead of opening them. execute gathers ids and the database as the open action does, asks for
 * a location with a wizard-like save panel over a busy placeholder, builds a DownloadProcess with
 * opening at the end turned off, and points the placeholder at the chosen container.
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

public class DownloadAndSaveAction extends DownloadAction implements Cleanupable {
	private static final long serialVersionUID = 4308470824576162806L;

	@Override
	public void cleanup() {

	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "downloadAndSaveAction";
	}

	public String getName() {
		return "Download and Save";
	}

	/**
	 * Returns true because execute shows the save panel before any download is set up.
	 */
	public boolean invokesDialog() {
		return true;
	}

	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	protected void execute(ActionEvent e) {
		if (Null.isEmpty(summaries))
			throw new IllegalStateException("Nothing set to download");
		String db=null;
		String[] ids = new String[summaries.length];
		for (int i = 0; i < summaries.length; i++) {
			SeqDbSummary sum = summaries[i];
			ids[i] = sum.getDownloadId();
			db = sum.db;
		}
		BusyClcObject busy = BusyClcObject.createNamed();
		SaveAsPanel p = SaveAsPanel.getWizardLikeSavePanel(manager.getCurrentMainFrame(), new ClcObject[] { busy },
				manager, "Select location for element(s)", false, "");
		// A null panel is treated as a cancel: execute returns before any process is created.
		if (p == null)
			return;
		// The panel stays registered only while its selection is read; it is deregistered and
		// cleaned up at the end of execute.
		p.register();
		DownloadProcess proc = new DownloadProcess(getManager(), db, ids, busy, summaries.length);
		proc.setOpenAtEnd(false);
		busy.setControllingProcess(proc);
		ClcObject[] sel = p.getSelectedObjects();
		// A destination is set only when exactly one item is selected; with none or several, this
		// action sets no destination on the placeholder.
		if (sel != null && sel.length == 1) {
			ClcObject o = sel[0];
			PersistenceContainer pc;
			// A selected folder supplies its own container; any other object supplies its parent,
			// so choosing an element places the result beside it.
			if (o instanceof FolderObject)
				pc = ((FolderObject) o).getPersistenceContainer();
			else
				pc = o.getParent();
			busy.setDestination(pc);
		}
		p.deRegister();
		p.cleanNavigators();
		p.cleanup();
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/download_and_save");
	}

}
