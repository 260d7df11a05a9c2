package com.zalvevio.framework.license.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and license files (".lic") in a file chooser.
 */
public class LicFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".lic");
    }

    @Override
    public String getDescription() {
        return "License files (*.lic)";
    }
}
