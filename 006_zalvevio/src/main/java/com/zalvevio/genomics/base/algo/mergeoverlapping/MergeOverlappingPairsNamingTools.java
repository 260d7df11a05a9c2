package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Naming rule used to compute the name of a merged sequence
 */
public final class MergeOverlappingPairsNamingTools
{
	/**
	 * Compute the name of a merged sequence based on the name of the 2 non merged sequence.
	 * 
	 * @param bs1
	 *            The first non merged sequence
	 * @param bs2
	 *            The second non merged sequence
	 * @return The name to use for the merged sequence.
	 */
	public static String createName(BasicSequence bs1, BasicSequence bs2)
	{
		String name1 = bs1.getName();
		String name2 = bs2.getName();
		// lastIndexOf means only the final "/1" or "/2" counts. The result is name1's prefix, and
		// name2's prefix is not compared; e.g. "r7/1" and "r7/2" give "r7".
		int index1 = name1.lastIndexOf("/1");
		int index2 = name2.lastIndexOf("/2");
		// Usual Illumina naming rule with /1 and /2 after the shared name
		if (index1 != -1 && index2 != -1)
		{
			return name1.substring(0, index1);
		}
		String[] parts1 = StringTools.split(name1, ':');
		String[] parts2 = StringTools.split(name2, ':');
		// Names made of 3 colon separated parts without the /1 and /2
		if (parts1.length == 3 && parts2.length == 3)
		{
			// The first parts are joined and the rest comes from name1 only, e.g. "a:b:c" and
			// "d:e:f" give "a_d:b:c".
			return parts1[0] + "_" + parts2[0] + ':' + parts1[1] + ':' + parts1[2];
		}
		else
		{
			return name1 + '/' + name2;
		}
	}
}
