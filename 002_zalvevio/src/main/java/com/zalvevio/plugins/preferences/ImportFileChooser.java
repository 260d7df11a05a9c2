/*
 * Sets up a file chooser for picking a single preference file to import, limited to files and
 * offering the workbench's preference file filter.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.gui.components.ClcFileChooser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * Import dialog for preference files.
 */
public class ImportFileChooser extends ClcFileChooser
{
	private static final long serialVersionUID = 9085068350715870293L;
	
	public ImportFileChooser(String title)
	{
		setDialogTitle(title);
		configure();
	}
	
	public ImportFileChooser(String title, FileSystemView fsv)
	{
		// This constructor skips configure, so the single-file mode, button text and filter set
		// there are not applied.
		super(title, fsv);
	}
	
	private void configure()
	{
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setMultiSelectionEnabled(false);
		setApproveButtonText("Import and apply");
		addChoosableFileFilter(WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter());
	}
}
