/*
 * Debug menu action that asks for one .clc file in a dialog and hands its absolute path to the
 * shared open-file handler. execute builds a file browser field limited by a .clc filter, places
 * it in a layout inside an OK/Cancel dialog and shows the dialog. The dialog's confirm hook then
 * reads the browser's selection and opens the file before the base confirm handling runs.
 */
package com.zalvevio.plugins.actions.debugactions.clcobject;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.framework.oshandlers.OpenFileHandler;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.FileBrowserField;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OpenFileAction extends ClcAction {
	private static final long serialVersionUID = 9005198208727419109L;

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_CLCOBJECT_GROUP.addAction(this);
	}

	@Override
	public double getVersion() {
		return 0.0;
	}

	@Override
	public String getClassKey() {
		return "OpenFileAction";
	}

	@Override
	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public String getName() {
		return "Open .clc file";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	protected void execute(ActionEvent e) throws Exception {
		final FileBrowserField fileBrowser = new FileBrowserField(getManager()) {
			private static final long serialVersionUID = -2476644276641041924L;

			// Restricts the browser to names ending in .clc, shown under the given description.
			protected FileFilter getFileFilter() {
				return new ClcFileFilter(new String[] {".clc"}, "A .clc file");
			}

			// Left empty because the selection is read only when OK is pressed, not as files are
			// picked.
			public void objectsSelected(File[] files) {
			}
		};
		ClcDialog dialog = new ClcDialog(getManager().getCurrentMainFrame(), "OK", "Cancel", null) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void confirmPressed() {
				File[] files = ((FileBrowserField) fileBrowser).getSelectedFiles();
				// Only the first selected file is opened; with a null or empty selection OK just
				// closes the dialog without opening anything.
				if (files != null && files.length > 0) {
					OpenFileHandler.handleOpenFile(files[0].getAbsolutePath());
				}
				// The base confirm handling runs after the open call, whether or not a file was
				// chosen.
				super.confirmPressed();
			}
		};
		StandardLayout sl = new StandardLayout();
		sl.addComp(fileBrowser);
		dialog.setSize(600, 200);
		dialog.setTitle("Select .clc file to open");
		dialog.setComponent(sl);
		dialog.setVisible(true);
	}
}
