package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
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
public final class ReadMappingCoverageSourceRev extends ReadMappingCoverageSource
{
	/**
	 * @param ml		a ReadMappingResultTable or SortedMatchList holding the read mappings
	 * @param chr the Chromosome that is represented
	 * @param stats a PKSChIPSeqStats with precomputed coverage distribution data
	 */	
	public ReadMappingCoverageSourceRev(MatchList ml, Chromosome chr, PKSChIPSeqStats stats)
	{
		// The normalizer is built from the reverse-strand coverage counts that stats holds for
		// this chromosome.
		this(ml, chr, QuantileNormalization.fromCounts(stats.getCoverageDistributionRev(chr)));
	}
	
	/**
	 * @param ml		a ReadMappingResultTable or SortedMatchList holding the read mappings
	 * @param chr the Chromosome that is represented
	 * @param norm a bounded input normalizer for the coverage depth
	 */	
	public ReadMappingCoverageSourceRev(MatchList ml, Chromosome chr, PKSBoundedInputNormalizer norm)
	{
		super(MatchListSession.forMatchList(ml), chr, norm);
	}
	
	@Override
	public void arrayCopyInner(int srcOffset, double[] dst, int dstOffset, int count) 
	{
		// The slice is zeroed because counts are only ever added with +=.
		Arrays.fill(dst, dstOffset, dstOffset+count, 0.0);
		
		MatchIntersection mi = MatchListIntersections.mainRange(mls, srcOffset, srcOffset+count);
		
		// On circular chromosomes, end positions are wrapped so that reads crossing the origin
		// land near the start.
		if (getChr().isCircular())
		{
    		while(mi.findMatch(UnalignedEnds.EXCLUDE))
    		{
    		    // we have matches that intersect this area - however, their
    		    // last base may not intersect!
                ScatteredLocalAlignment sla = mi.currentMatch();
                // Non-paired reads without the reverse-complement flag are skipped; paired-end
                // alignments are always counted.
                if (!(sla instanceof PairedEndLocalAlignment) && !sla.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) continue;
                
                // A reverse read is counted at its last aligned base, end-1, because the end is
                // exclusive. For example, with length 1000 and end 1005, p is 4.
                int p = ModulusTools.nonNegativeMod(sla.getMainEndPosition()-1, length());
                // Reads that intersect the range but end outside it are skipped, so each read is
                // counted once, in the slice holding its last base.
                if (!(p < srcOffset || p >= srcOffset+count))
                {
        			dst[dstOffset+p-srcOffset] += 1;
                }
    		}
		}
		else
		{
		    while(mi.findMatch(UnalignedEnds.EXCLUDE))
		    {
		        ScatteredLocalAlignment sla = mi.currentMatch();
		        if (!(sla instanceof PairedEndLocalAlignment) && !sla.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) continue;
		        
		        // On a linear chromosome, the last aligned base is used without wrapping.
		        int p = sla.getMainEndPosition()-1;
	              if (!(p < srcOffset || p >= srcOffset+count))
		          {
	            	  dst[dstOffset+p-srcOffset] += 1;
		          }
		      }
		}
	}
	
	
	
}
