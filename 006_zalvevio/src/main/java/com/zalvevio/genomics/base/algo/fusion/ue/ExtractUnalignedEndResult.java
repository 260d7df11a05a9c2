/*
 * Result of cutting an unaligned end out of a mapped read. It holds the read sequence, the
 * sub-sequence coordinates, the orientation, and the chromosome, gene and break point the end
 * belongs to. The end's own sequence is built on demand and cached. Mutable fields link a result
 * to an earlier duplicate, record closeness to an exon boundary and hold the read's match-list
 * index. That index must be set through setMatchListIndex before AlreadyExtractedHandlerForOneChr
 * reads it, otherwise it reads as 0.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointKey;

class ExtractUnalignedEndResult
{
	private final BasicSequence matchSequence;
	private final boolean isReversed;
	private final Pair<Integer, Integer> subSeqCoordinates;
	private final String chromosome;
	private final String geneId;
	private final int breakPoint;
	private final BreakPointPosition baseBreakPointPosition;
	/**
	 * Stays null until markAlreadyExtracted is called; the handler then points it at the first
	 * result stored for the same read.
	 */
	private ExtractUnalignedEndResult alreadyExtractedUnalignedEndResult;
	private boolean isCloseToExonBoundary;
	private int matchListIndex;
	private BasicSequence unalignedEndSequence;

	public ExtractUnalignedEndResult(BasicSequence matchSequence, boolean isReversed,
									 Pair<Integer, Integer> subSeqCoordinates, String chromosome, String geneId,
									 int breakPoint, BreakPointPosition baseBreakPointPosition)
	{
		this.matchSequence = matchSequence;
		this.isReversed = isReversed;
		this.subSeqCoordinates = subSeqCoordinates;
		this.chromosome = chromosome;
		this.geneId = geneId;
		this.breakPoint = breakPoint;
		this.baseBreakPointPosition = baseBreakPointPosition;
	}

	public BasicSequence getUnalignedEndSequence()
	{
		// Built on the first call and reused afterwards. Symbols come from the left to the right
		// coordinate of subSeqCoordinates and are reverse-complemented as DNA when the base read
		// was reversed. They are then wrapped in a new sequence that keeps the read's name and
		// alphabet type.
		if (unalignedEndSequence == null)
		{
			byte[] symbols = matchSequence.getSymbols(subSeqCoordinates.left(), subSeqCoordinates.right());
			if (isBaseReadReversed())
			{
				AlphabetTools.reverseComplement(symbols, AlphabetTools.getDnaAlphabet());
			}
			unalignedEndSequence = FactoryManager.getInstance().getSequenceFactory()
					.createBasicSequence(matchSequence.getName(), symbols, matchSequence.getAlphabetType());
		}
		return unalignedEndSequence;
	}

	public String getGeneId()
	{
		return geneId;
	}

	public int getBreakPoint()
	{
		return breakPoint;
	}

	public BreakPointPosition getBaseBreakPointPosition()
	{
		return baseBreakPointPosition;
	}

	public boolean isBaseReadReversed()
	{
		return isReversed;
	}

	public boolean isAlreadyExtracted()
	{
		return alreadyExtractedUnalignedEndResult != null;
	}

	public void markAlreadyExtracted(ExtractUnalignedEndResult existingResult)
	{
		alreadyExtractedUnalignedEndResult = existingResult;
	}

	public ExtractUnalignedEndResult getAlreadyExtractedUnalignedEndResult()
	{
		return alreadyExtractedUnalignedEndResult;
	}

	public BreakPointKey getBreakPointKey()
	{
		// A new key object is created on every call from the chromosome, gene, break point and
		// base break point position.
		return new BreakPointKey(chromosome, geneId, breakPoint, baseBreakPointPosition);
	}

	public boolean isCloseToExonBoundary()
	{
		return isCloseToExonBoundary;
	}

	public void setCloseToExonBoundary(boolean closeToExonBoundary)
	{
		isCloseToExonBoundary = closeToExonBoundary;
	}

	public int getMatchListIndex()
	{
		return matchListIndex;
	}

	public void setMatchListIndex(ScatteredLocalAlignment sla)
	{
		// Only mutable alignments expose an index. Any other alignment type is rejected with an
		// IllegalArgumentException that names the read.
		if (!(sla instanceof MutableScatteredLocalAlignment))
		{
			throw new IllegalArgumentException(
					"Read mappings must contain alignments implementing the MutableScatteredLocalAlignment interface." +
							" Encountered read " + sla);
		}
		this.matchListIndex = ((MutableScatteredLocalAlignment) sla).getIndex();
	}
}
