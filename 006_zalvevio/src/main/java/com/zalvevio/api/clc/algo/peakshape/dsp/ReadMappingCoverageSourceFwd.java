package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.util.QuantileNormalization;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.Arrays;

/**
 * Calculates the unidirectional read-mapping coverage distribution
 * for a slice of a chromosome
 */
public final class ReadMappingCoverageSourceFwd extends ReadMappingCoverageSource
{
	/**
	 * @param ml		a ReadMappingResultTable or SortedMatchList holding the read mappings
	 * @param chr the Chromosome that is represented
	 * @param stats a PKSChIPSeqStats with precomputed coverage distribution data
	 */	
	public ReadMappingCoverageSourceFwd(MatchList ml, Chromosome chr, PKSChIPSeqStats stats)
	{
		// The normalizer is built from the forward-strand coverage counts that stats holds for
		// this chromosome.
		this(ml, chr, QuantileNormalization.fromCounts(stats.getCoverageDistributionFwd(chr)));
	}
	
	/**
	 * @param ml		a ReadMappingResultTable or SortedMatchList holding the read mappings
	 * @param chr the Chromosome that is represented
	 * @param norm a bounded input normalizer for the coverage depth
	 */	
	public ReadMappingCoverageSourceFwd(MatchList ml, Chromosome chr, PKSBoundedInputNormalizer norm)
	{
		super(MatchListSession.forMatchList(ml), chr, norm);
	}

	@Override
	public void arrayCopyInner(int srcOffset, double[] dst, int dstOffset, int count) 
	{
		// The slice is zeroed first because reads are only ever added with +=; positions where no
		// read starts stay at 0.
		Arrays.fill(dst, dstOffset, dstOffset+count, 0.0);
		
		MatchIntersection mi = MatchListIntersections.mainRange(mls, srcOffset, srcOffset+count);
		
		// With unaligned ends excluded, the main start position is the first aligned base.
		while(mi.findMatch(UnalignedEnds.EXCLUDE))
		{
			ScatteredLocalAlignment sla = mi.currentMatch();
			int p = sla.getMainStartPosition();
			// Non-paired reads flagged as reverse complemented are skipped, and paired-end
			// alignments always pass the strand test. Reads that intersect the range but start
			// before it are also skipped, so each read is counted once, in the slice holding its
			// start.
			if (( !(sla instanceof PairedEndLocalAlignment) && sla.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) || (p < srcOffset || p >= srcOffset+count))
		    {
			    continue;
		    }
			// Each read adds 1 at its start. For example, with srcOffset 100, dstOffset 0 and p
			// 105, dst[5] is incremented.
			dst[dstOffset+p-srcOffset] += 1;
		}
	}
	
	
	
}
