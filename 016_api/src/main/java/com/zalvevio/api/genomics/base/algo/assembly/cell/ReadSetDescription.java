/*
 * A batch of reads: iterable read descriptors, a read count, a fasta dump, an executable and
 * option strings. ReadGrouperAlglet takes these as input.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

import java.io.File;

public interface ReadSetDescription extends Iterable<MatchCasBuilder.ReadDescriptor>, Cleanupable {
	
	long getReadCount();
	
	File getFastaDump();
	
	File getExecutable();
	
	String getOptions();
	
	String getDataOptions();
}
