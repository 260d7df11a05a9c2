/*
 * Bundles the output of unaligned-end extraction: the sequence list of extracted ends, the base
 * break points keyed by index, the break points left unused, and the names of genes lacking
 * transcripts. Every field is fixed in the constructor and returned as given, without copying.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;

import java.util.Collection;
import java.util.Map;

public class UnalignedEnds
{
	public static final String INDEX_ANNOTATION = "INDEX";
	public static final String BASE_REVERSED_ANNOTATION = "BASE_REVERSED";

	private final SequenceList sequenceList;
	private final Map<Integer, BreakPoint> indexedBaseBreakPoints;
	private final Collection<BreakPoint> unusedBreakPoints;
	private final Collection<String> geneNamesMissingTranscripts;

	public UnalignedEnds(SequenceList sequenceList, Map<Integer, BreakPoint> indexedBaseBreakPoints,
						 Collection<BreakPoint> unusedBreakPoints, Collection<String> geneNamesMissingTranscripts)
	{
		this.sequenceList = sequenceList;
		this.indexedBaseBreakPoints = indexedBaseBreakPoints;
		this.unusedBreakPoints = unusedBreakPoints;
		this.geneNamesMissingTranscripts = geneNamesMissingTranscripts;
	}

	public SequenceList getSequenceList()
	{
		return sequenceList;
	}

	public BreakPoint getBaseBreakPointByIndex(int index)
	{
		// Plain map lookup, so for a standard map an index with no entry gives null.
		return indexedBaseBreakPoints.get(index);
	}

	public Collection<BreakPoint> getBaseBreakPoints()
	{
		// Returns the map's values view, not a copy; it reflects later changes to the map and
		// follows the map's iteration order.
		return indexedBaseBreakPoints.values();
	}

	public Collection<BreakPoint> getUnusedBreakPoints()
	{
		return unusedBreakPoints;
	}

	public Collection<String> getGeneNamesMissingTranscripts()
	{
		return geneNamesMissingTranscripts;
	}

	public Map<Integer, BreakPoint> getIndexedBaseBreakPoints()
	{
		// Exposes the same map that was passed in, so changes through it affect
		// getBaseBreakPointByIndex and getBaseBreakPoints.
		return indexedBaseBreakPoints;
	}
}
