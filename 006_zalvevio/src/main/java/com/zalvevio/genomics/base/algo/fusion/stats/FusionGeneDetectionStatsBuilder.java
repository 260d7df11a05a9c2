/*
 * Mutable builder for FusionGeneDetectionStats. Setters may be called in any order and any number
 * of times, with the last value winning. finish takes the current values into a new stats object.
 */
package com.zalvevio.genomics.base.algo.fusion.stats;

import java.util.Collection;
import java.util.Collections;

public class FusionGeneDetectionStatsBuilder
{
	private int unalignedEndsCount = 0;
	private int mappedUnalignedEndsCount = 0;
	private int unusedBaseBreakPointCount = 0;
	/**
	 * Unset fields default to zero counts and an empty immutable set, so finish passes no null
	 * unless a setter was given null.
	 */
	private Collection<String> geneNamesMissingTranscripts = Collections.emptySet();

	public void setUnalignedEndsCount(int unalignedEndsCount)
	{
		this.unalignedEndsCount = unalignedEndsCount;
	}

	public void setMappedUnalignedEndsCount(int mappedUnalignedEndsCount)
	{
		this.mappedUnalignedEndsCount = mappedUnalignedEndsCount;
	}

	public void setUnusedBaseBreakPointCount(int unusedBaseBreakPointCount)
	{
		this.unusedBaseBreakPointCount = unusedBaseBreakPointCount;
	}

	public void setGeneNamesMissingTranscripts(Collection<String> geneNamesMissingTranscripts)
	{
		this.geneNamesMissingTranscripts = geneNamesMissingTranscripts;
	}

	public FusionGeneDetectionStats finish()
	{
		// finish may be called repeatedly; each call creates a new stats object, and all of them
		// share the same gene-name collection.
		return new FusionGeneDetectionStats(unalignedEndsCount, mappedUnalignedEndsCount, unusedBaseBreakPointCount,
				geneNamesMissingTranscripts);
	}
}
