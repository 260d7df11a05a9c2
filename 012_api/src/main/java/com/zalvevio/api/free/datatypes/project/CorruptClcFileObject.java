/*
 * Stands for a file that could not be read as workbench data; it keeps FileObject's file-based
 * identity and replaces only the description.
 */
package com.zalvevio.api.free.datatypes.project;

import java.io.File;

/**
 * SCOPE: Free
 * 
 */
public class CorruptClcFileObject extends FileObject {

	private static final long serialVersionUID = -6008314337210110654L;

	public CorruptClcFileObject(File file) {
		super(file);
	}

	@Override
	public String getDescription() {
		return "The file: "+super.getFile().getAbsolutePath()+" seems to be corrupt or from an earlier version of the CLC Workbench."; 
	}

}
