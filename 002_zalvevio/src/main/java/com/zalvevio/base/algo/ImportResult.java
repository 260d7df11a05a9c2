/*
 * Holds, in final fields, what one variant import produced: the built tracks, line-skip counts
 * keyed by reason, and the total number of variants imported.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.List;

public class ImportResult
{
	public final List<Track<?>> tracks;
	public final MapOfCounts<String> skippedCounts;
	public final long variantCount;

	public ImportResult(List<Track<?>> tracks, MapOfCounts<String> skippedCounts, long variantCount)
	{
		super();
		this.tracks = tracks;
		this.skippedCounts = skippedCounts;
		this.variantCount = variantCount;
	}
}
