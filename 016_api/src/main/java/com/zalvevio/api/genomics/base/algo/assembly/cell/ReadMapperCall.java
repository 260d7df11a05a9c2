/*
 * A mapper job that reports its read count and builds its command array from a reference file and
 * a cas file.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

public interface ReadMapperCall extends Cleanupable {
	
	long getReadCount();
	
	String[] getCommand(File refFile, File casFile);
}
