/*
 * Filters directory listings down to names that do not begin with a dot, so ".git" is rejected
 * while "data.txt" and an empty name pass.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import java.io.File;
import java.io.FilenameFilter;

class DotFileNameFilter extends Object implements FilenameFilter {
	final FileSystemPersistenceModel owner;

	DotFileNameFilter(
	FileSystemPersistenceModel model)  {
		super(); 
		owner = model; 
	}
	public boolean accept(File f,String s)  {
		boolean tmp = !s.startsWith(".");; 
		return tmp;
	}// accept
	}
