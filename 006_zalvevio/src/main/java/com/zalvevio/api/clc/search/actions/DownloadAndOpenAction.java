/*
 * Starts a download of the inherited search summaries and shows it at once. It gathers their
 * download ids, creates a `DownloadProcess` that is told to open its result at the end, and binds
 * the process to a busy placeholder object. The placeholder is opened in the workspace before the
 * process is started.
 */
package com.zalvevio.api.clc.search.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Download and open action.
 * 
 */
public class DownloadAndOpenAction extends DownloadAction implements Cleanupable {
	private static final long serialVersionUID = 5146378659658850571L;

	public DownloadAndOpenAction() {
		super();
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}

	@Override
	public void cleanup() {
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "DownloadAndOpenAction";
	}

	@Override
	public String getName() {
		return "Download and Open";
	}
	
	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	protected void execute(final ActionEvent event) {
		// No summaries means there is nothing to download, so this fails at once instead of
		// starting an empty process.
		if (Null.isEmpty(summaries)) {
			throw new IllegalStateException("Nothing set to download");
		}
		String[] ids = new String[summaries.length];
		String db = null;
		// The ids keep the order of the summaries. Because `db` is overwritten on each pass, the
		// last summary's database is used for all the ids.
		for (int i = 0; i < summaries.length; i++) {
			SeqDbSummary tmpSum = summaries[i];
			ids[i] = tmpSum.getDownloadId();
			db = tmpSum.db;
		}
		// The placeholder is what the editor displays. The process later puts the downloaded
		// objects into it.
		BusyClcObject busyModel = BusyClcObject.createNamed();
		DownloadProcess process = new DownloadProcess(getManager(), db, ids,
				busyModel, summaries.length);
		process.setOpenAtEnd(true);
		busyModel.setControllingProcess(process);
		ClcObject[] co = { busyModel };

		// Structure downloads open through the workspace's edit call. Other downloads go into a
		// bottom split of the current editor area, shown by a BusyEditor sample instance.
		if (process.isStructureDownload()) {
			getManager().getWorkspaceManager().getCurrentWorkspace().edit(co);
		} else {
			Editor e = getManager().getEditorManager()
					.getSampleEditorInstance("com.zalvevio.plugins.editors.BusyEditor");
			EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
			// With no current editor area, nothing is displayed, but the process below is still
			// started.
			if (ea != null) {
				ea.doBottomSplit(co, e);
			}
		}
		process.start();
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/download_and_open");
	}
}
