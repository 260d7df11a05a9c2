/*
 * Filename filter that rejects hidden names starting with a dot while ImportTask.branchFlag is 0,
 * and accepts every other name.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.io.FilenameFilter;

class ImportTask$2 implements FilenameFilter {
	public boolean accept(File f, String s) {
		int i = ImportTask.branchFlag;
		int dotIndex = s.indexOf('.');
		if (i == 0) {
			// hidden files start with a dot
			if (dotIndex == 0) {
				return false;
			}
			dotIndex = 1;
		}
		// With branchFlag nonzero, a name passes when its first dot is at an odd index, or when it
		// has no dot, because -1 & 1 is 1.
		return (dotIndex & 1) != 0;
	}

	final ImportTask outer;

	ImportTask$2(ImportTask importtask) {
		outer = importtask;
	}
}
