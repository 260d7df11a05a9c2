/*
 * Wraps a file of the kind FastaDumperAlglet emits.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

public interface FastaFileDescription extends Cleanupable {
	
	File getFile();
}
