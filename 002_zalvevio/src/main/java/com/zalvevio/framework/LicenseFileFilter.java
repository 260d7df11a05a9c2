package com.zalvevio.framework;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * <code>FileFilter</code> implementation used in the
 * <code>JFileChooser</code> file selection dialogs.
 *
 */
public class LicenseFileFilter extends FileFilter {

    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     *
     * Directories and files with the "lic" extension are accepted.
     * All other files are ignored.
     *
     * @see #getExtension
     */
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        String extension = getExtension(f);
        if ((extension != null) && extension.equals("lic")) {
            return true;
        }

        return false;
    }

    //The description of this filter
    public String getDescription() {
        return "Vendor License Files (.lic)";
    }

    /**
     * Return the lower-cased part of the file's name after the last period,
     * or null if there is none.
     *
     * @see #accept
     */
    private String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if ((i > 0) && (i < (s.length() - 1))) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }
}
