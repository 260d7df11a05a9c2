/*
 * Immutable holder of counts gathered during fusion gene detection: unaligned ends, mapped
 * unaligned ends and unused base break points, plus the names of genes lacking transcripts.
 * FusionGeneDetectionStatsBuilder assembles these.
 */
package com.zalvevio.genomics.base.algo.fusion.stats;

import java.util.Collection;

public class FusionGeneDetectionStats
{
	private final int unalignedEndsCount;
	private final int mappedUnalignedEndsCount;
	private final int unusedBaseBreakPointCount;
	private final Collection<String> geneNamesMissingTranscripts;

	public FusionGeneDetectionStats(int unalignedEndsCount, int mappedUnalignedEndsCount,
	                                int unusedBaseBreakPointCount, Collection<String> geneNamesMissingTranscripts)
	{
		this.unalignedEndsCount = unalignedEndsCount;
		this.mappedUnalignedEndsCount = mappedUnalignedEndsCount;
		this.unusedBaseBreakPointCount = unusedBaseBreakPointCount;
		// The collection is stored by reference, not copied, so later changes made by the caller
		// show through the getter.
		this.geneNamesMissingTranscripts = geneNamesMissingTranscripts;
	}

	public int getUnalignedEndsCount()
	{
		return unalignedEndsCount;
	}

	public int getMappedUnalignedEndsCount()
	{
		return mappedUnalignedEndsCount;
	}

	public int getUnusedBaseBreakPointCount()
	{
		return unusedBaseBreakPointCount;
	}

	public Collection<String> getGeneNamesMissingTranscripts()
	{
		return geneNamesMissingTranscripts;
	}
}
