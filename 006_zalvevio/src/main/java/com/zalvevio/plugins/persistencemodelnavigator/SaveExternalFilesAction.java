/*
 * Copies the files behind a fixed list of file objects into a local folder the user picks, without
 * overwriting files already there. execute asks for the folder and does nothing if none is chosen.
 * Otherwise saveFilesTo gathers the underlying files inside a busy dialog, and
 * copyFilesToTargetFolder copies them one by one, choosing a numbered name whenever a name is
 * already taken.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Save external files in selection to local disk
 *
 */
public class SaveExternalFilesAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SaveExternalFilesAction");


	/**
	 * Fixed when the action is constructed; execute always saves these objects, whatever is
	 * selected later.
	 */
	private List<FileObject> selectedFileObjects;
	
	public SaveExternalFilesAction(List<FileObject> selectedFileObjects) {
		this.selectedFileObjects = selectedFileObjects;
	}
	
	@Override
	public void init(WorkbenchManager workbenchManager) {
		super.init(workbenchManager);
	}

	
	@Override
	public String getName() {
		return "Save to disk...";
	}
	
	@Override
	public String getToolTip() {
		return "Save a copy of selected non CLC files to local disk";
	}
	
	
	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "save-ext-file";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 200;
	}
	
	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/previous_folder");
	}
	
	@Override
	protected void execute(ActionEvent e) {
		Optional<Path> destFolder = FileChooserFactory.askUserForLocalDestinationFolder(this.manager, "Select destination folder for saved files");
				
		if(destFolder.isPresent()) {
			saveFilesTo(selectedFileObjects, destFolder.get().toFile(), this.manager);
		}
		
	}

	private static void saveFilesTo(List<FileObject> selectedFiles, File targetFolder, WorkbenchManager manager) {
		BusyDialog.showBusyMessageIfNecessary("Copying files...", manager.getCurrentMainFrame(), () -> {
			List<File> filesToCopy = new ArrayList<>();
			for(FileObject fo : selectedFiles) {
				File file = fo.getFile();
				// Objects without a backing file are logged and skipped, and the remaining files
				// are still copied.
				if(file == null) {
					//should not happen but in case...
					LOGGER.info("Unable to retrieve file from FileObject " + fo.getDescription());
					continue;
				}
				filesToCopy.add(file);
			}
			copyFilesToTargetFolder(filesToCopy, targetFolder);
		});

	}
	
	/**
	 * Each file is handled on its own: a failed copy is logged and the loop moves on to the next
	 * file.
	 */
	private static void copyFilesToTargetFolder(List<File> filesToCopy, File targetFolder) {
		for(File file : filesToCopy) {
			String fullName = file.getName();
			Path targetFile = targetFolder.toPath().resolve(fullName);
			int i = 1;
			String fileName = FileUtil.removeExtension(fullName);
			// The postfix is whatever remains once the base name is removed; for example, if
			// removeExtension gives "reads" for "reads.fa", the postfix is ".fa" and taken names
			// lead to reads-1.fa, reads-2.fa and so on.
			String filePostfix = fullName.replace(fileName, "");
			// The counter restarts at 1 for every file, and the first candidate that does not
			// exist is used.
			while( Files.exists(targetFile)) {
				fullName = fileName +"-" + i + filePostfix;
				targetFile =  targetFolder.toPath().resolve(fullName);
				i++;
			}
			try {
				// Files.copy without options fails if the target already exists, which the loop
				// above avoids for names present at the time of the check.
				Files.copy(file.toPath(), targetFile);
			} catch (Exception e) {
				LOGGER.error("Unable to copy file " + file + " to " + targetFile, e);
			}
		}
	}

	
}
