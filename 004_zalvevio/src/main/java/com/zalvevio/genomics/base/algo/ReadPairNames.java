package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Builds one name for a read pair from the two read names, trying each naming style in turn and
 * ending with both names joined.
 */
public final class ReadPairNames
{
	// implements a heuristic for finding a pair name given two reads
	public static String pairName(BasicSequence read1, BasicSequence read2)
	{
		String name1 = read1.getName();
		String name2 = read2.getName();
		final int idx1 = name1.lastIndexOf("/1");
		final int idx2 = name2.lastIndexOf("/2");
		// Only read1's part before "/1" is kept, so "x/1" with "y/2" gives "x".
		if (idx1 != -1 && idx2 != -1)
			return name1.substring(0,idx1);

		String[] parts1 = StringTools.split(name1,':');
		String[] parts2 = StringTools.split(name2,':');
		// Both names need exactly three ':' fields, so "a:5:9" with "b:5:9" gives "a_b:5:9".
		if (parts1.length == 3 && parts2.length == 3) {
			// sequencing flow cell name style name
			return parts1[0] + "_" + parts2[0] + ':' + parts1[1] + ':' + parts1[2];
		}
		else
			return name1 + '/' + name2;
	}
}
