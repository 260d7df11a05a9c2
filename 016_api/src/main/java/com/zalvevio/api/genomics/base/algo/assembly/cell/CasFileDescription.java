/*
 * Wraps the cas file that ReadMapperAlglet emits and CasReaderAlglet reads.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

public interface CasFileDescription extends Cleanupable {
	
	File getCasFile();
}
