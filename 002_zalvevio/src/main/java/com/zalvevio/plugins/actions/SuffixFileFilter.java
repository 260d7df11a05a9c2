/*
 * Limits a Swing file chooser to directories and to files whose names end with the given suffix,
 * described as "Application Launcher".
 */
package com.zalvevio.plugins.actions;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file filters
class SuffixFileFilter extends FileFilter
{
    final String suffix;
    final LaunchManagerAction launchManagerAction;

    SuffixFileFilter(LaunchManagerAction launchManagerAction, String suffix)
    {
        this.launchManagerAction = launchManagerAction;
        this.suffix = suffix;
    }


    public String getDescription()
    {
        return "Application Launcher";
    }


    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            // Directories are accepted so the user can browse into them.
            return true;
        }
        // endsWith is case-sensitive, so a suffix of ".jar" does not match "TOOL.JAR".
        if (f.getName().endsWith(suffix))
        {
            return true;
        }
        return false;
    }
}
