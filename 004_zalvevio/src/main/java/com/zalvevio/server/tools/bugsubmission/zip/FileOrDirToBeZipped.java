package com.zalvevio.server.tools.bugsubmission.zip;

import java.io.File;

/**
 * Pairs a file or directory with whether its parent folder's name goes into its zip entry path.
 */
public class FileOrDirToBeZipped {
	
	public File fileOrDir;
	public boolean reflectParentFolderInZip;  // Will add the folder where the target file is placed within the zip (only handled for files not folders)
	public FileOrDirToBeZipped(File fileOrDir, boolean reflectParentFolderInZip) {
		super();
		this.fileOrDir = fileOrDir;
		this.reflectParentFolderInZip = reflectParentFolderInZip;
	}
}
