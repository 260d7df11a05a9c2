/*
 * Holds a file or directory together with a flag telling the zipping code whether the item's
 * parent folder should be kept in the archive.
 */
package com.zalvevio.server.tools.bugsubmission.zip;

import com.zalvevio.baseimplementation.Resolver;

import java.io.File;

public class FileOrDirToBeZipped {
    public File fileOrDir;
    public boolean reflectParentFolderInZip;
    public static int trackNewInstances = 0;

    public FileOrDirToBeZipped(File fileOrDir, boolean reflectParentFolderInZip) {
        this.fileOrDir = fileOrDir;
        this.reflectParentFolderInZip = reflectParentFolderInZip;
        if (FileOrDirToBeZipped.trackNewInstances != 0) {
            Resolver.controlCounter++;
        }

    }
}
