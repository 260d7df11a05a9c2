/*
 * Accepts only regular files whose names end in ".cftbl" and that can be read, logging an error
 * for matching unreadable files.
 */
package com.zalvevio.algorithms;

import java.io.File;
import java.io.FileFilter;

class CftblFileFilter implements FileFilter{
	public boolean accept(File file) {
		if (file.isFile() && file.getName().endsWith(".cftbl"))
			if(file.canRead())
				return true;
			else{
				CodonTableDatabaseImpl.logger.error("Could not read cftbl file '" + file.getPath() + "' due to missing permissions");
			}
		return false;
	}
}
