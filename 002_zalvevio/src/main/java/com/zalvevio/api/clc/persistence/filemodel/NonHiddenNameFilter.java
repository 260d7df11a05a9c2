/*
 * Accepts directory entries whose name has no dot at position zero, so ".cache" is rejected while
 * "a.b" and an empty name pass.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import java.io.File;
import java.io.FilenameFilter;

class NonHiddenNameFilter extends Object implements FilenameFilter {
	final AbstractFileSystemPersistenceContainer owner;

	NonHiddenNameFilter(
	AbstractFileSystemPersistenceContainer container)  {
		owner = container; 
	}
	public boolean accept(File dir,String name)  {
		boolean tmp = name.indexOf('.') != 0; 
		return tmp;
	}// accept
	}
