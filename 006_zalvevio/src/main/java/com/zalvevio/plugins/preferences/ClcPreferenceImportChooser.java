/*
 * File chooser for picking one preference file to import, offering the filter that the shared
 * workbench's preference manager supplies. Only the title-only constructor runs init. The
 * constructor that takes a FileSystemView keeps ClcFileChooser's default configuration.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.gui.components.ClcFileChooser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 *  clc preference import wrapper
 */
public class ClcPreferenceImportChooser extends ClcFileChooser {

    private static final long serialVersionUID = 9085068350715870293L;

    public ClcPreferenceImportChooser(String dialogTitle) {
        super();
        this.setDialogTitle(dialogTitle);
        init();
    }

    public ClcPreferenceImportChooser(String dialogTitle, FileSystemView fs) {
        super(dialogTitle, fs);
    }

    private void init() {

        this.setFileSelectionMode(JFileChooser.FILES_ONLY);
        this.setMultiSelectionEnabled(false);
        this.setApproveButtonText("Import and apply");

        // The shared WorkbenchManager instance must already exist when the chooser is built.
        FileFilter preferenceFileFilter = WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter();
        this.addChoosableFileFilter(preferenceFileFilter);
    }
}
