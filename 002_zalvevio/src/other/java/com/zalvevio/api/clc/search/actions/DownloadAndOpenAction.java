/*
 * Menu action that downloads the entries set through setContext and opens them. execute collects
 * each summary's download id, wraps a named busy placeholder in a DownloadProcess flagged to open
 * at end, and places the placeholder in the workspace before starting the process, which later
 * fills it with the result.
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

public class DownloadAndOpenAction extends DownloadAction implements Cleanupable {
	private static final long serialVersionUID = 5146378659658850571L;

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}

	@Override
	public void cleanup() {

	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "DownloadAndOpenAction";
	}

	public String getName() {
		return "Download and Open";
	}

	
	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	protected void execute(ActionEvent e) {
		// setContext must have been called with a non-empty array; otherwise execute throws
		// instead of starting an empty download.
		if (Null.isEmpty(summaries))
			throw new IllegalStateException("Nothing set to download");

		String[] ids = new String[summaries.length];
		String db=null;
		for (int i = 0; i < summaries.length; i++) {
			SeqDbSummary sum = summaries[i];
			ids[i] = sum.getDownloadId();
			// db is overwritten on every pass, so all ids are fetched from the database of the
			// last summary.
			db = sum.db;
		}
		BusyClcObject busy = BusyClcObject.createNamed();
		DownloadProcess p = new DownloadProcess(getManager(), db, ids, busy, summaries.length);
		p.setOpenAtEnd(true);
		// The placeholder is tied to its process before it is shown, so the view holds the
		// controlling process from the start.
		busy.setControllingProcess(p);
		ClcObject[] model = new ClcObject[] { busy };
		// Structure downloads open through the workspace edit call; others go into a bottom split
		// of the current editor area with the busy editor, and with no current area nothing is
		// shown but the download still starts.
		if (p.isStructureDownload()) {
			getManager().getWorkspaceManager().getCurrentWorkspace().edit(model);
		} else {
			Editor e1 = getManager().getEditorManager().getSampleEditorInstance("com.zalvevio.plugins.editors.BusyEditor");
			EditorArea a = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
			if (a != null)
				a.doBottomSplit(model, e1);
		}
		p.start();
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/download_and_open");
	}

}
