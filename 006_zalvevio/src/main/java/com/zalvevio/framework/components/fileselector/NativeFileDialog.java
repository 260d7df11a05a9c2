/*
 * Opens the platform's native AWT FileDialog in load mode, set up from Swing-style file filters
 * and a start directory, and returns the chosen files. The call blocks while the dialog is shown,
 * so the result is read only after the user closes it.
 */
package com.zalvevio.framework.components.fileselector;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * This class has a method to use the native file chooser for the operating
 * system instead of Java's file chooser.
 */
public class NativeFileDialog {
    //<editor-fold defaultstate="collapsed" desc="public bits">
    public static File[] getFiles(Window parent, boolean multipleSelection, FileFilter[] fileFilters, File directory) {
		// FileDialog constructors take only a Dialog or Frame owner, so any other window, and a
		// null parent, is rejected.
		FileDialog fileDialog;
        if (parent instanceof Dialog) {
			fileDialog = new FileDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			fileDialog = new FileDialog((Frame) parent);
		} else {
            throw new IllegalArgumentException("window is not a Dialog or Frame.");
		}
		
		fileDialog.setMultipleMode(multipleSelection);
		
		// With no filters, no name filter is set and all names are listed.
		if (fileFilters.length != 0) {
			FilenameFilter filenameFilter;
            // A name is shown if any one of the Swing filters accepts the file it denotes in that
            // folder.
            filenameFilter = (FilenameFilter) (File dir, String name) -> {
                File file = new File(dir, name);
                return Arrays.stream(fileFilters).anyMatch(filter -> filter.accept(file));
            };
			fileDialog.setFilenameFilter(filenameFilter);
		}
		
		// Without a directory, the dialog opens wherever the platform chooses.
		if (directory!=null) {
			fileDialog.setDirectory(directory.getAbsolutePath());
		}

		fileDialog.pack();
		fileDialog.setLocationRelativeTo(parent);
		fileDialog.setVisible(true);

		// An empty array means the dialog was closed without a choice.
		File[] files = fileDialog.getFiles();
		
		return files;
    }
    //</editor-fold>
}
