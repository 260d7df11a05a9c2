/*
 * Builds a per-base read depth over one window of a chromosome: each position counts the aligned
 * blocks of every read that cover it. arrayCopyInner clears the window, walks the reads that
 * intersect it, and hands each read to one of two helpers. The helper adds one to every covered
 * position. On circular chromosomes, blocks that run past the end are wrapped back onto the start.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.Arrays;

/**
 * Calculates the read-mapping coverage distribution
 * for a slice of a chromosome
 */
public final class ReadMappingCoverageSourceRaw extends ReadMappingCoverageSource
{
	/**
	 * @param ml		a ReadMappingResultTable or SortedMatchList holding the read mappings
	 * @param chr the Chromosome that is represented
	 * @param norm a bounded input normalizer for the coverage depth
	 */	
	public ReadMappingCoverageSourceRaw(MatchList ml, Chromosome chr, PKSBoundedInputNormalizer norm)
	{
		super(MatchListSession.forMatchList(ml), chr, norm);
	}
	
	@Override
	public void arrayCopyInner(int srcOffset, double[] dst, int dstOffset, int count) 
	{
        // Both helpers only add to the window with +=, so it must start at zero or values left
        // from an earlier call would inflate the counts.
        Arrays.fill(dst, dstOffset, dstOffset+count, 0.0);
        
        MatchIntersection mi = MatchListIntersections.mainRange(mls, srcOffset, srcOffset+count);
        // The circular test is made once per window rather than once per read, so reads on linear
        // chromosomes never pay for the modulo arithmetic.
        if (getChr().isCircular())
        {
            while(mi.findMatch(UnalignedEnds.EXCLUDE))
            {
                accumulateCircularRead(mi.currentMatch(), srcOffset, dst, dstOffset, count);
            }
        }
        else
        {
            while(mi.findMatch(UnalignedEnds.EXCLUDE))
            {
                accumulateRead(mi.currentMatch(), srcOffset, dst, dstOffset, count);
            }
        }
	}
    
    private final void accumulateRead(ScatteredLocalAlignment sla, int srcOffset, double dst[], int dstOffset, int count)
    {
        int n = sla.getChildLocalAlignmentCount();
        for (int i =0 ; i < n; i++)
        {
            BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
            // Each block is clipped to the window, and the end is exclusive. For example, a block
            // [10,20) and a window starting at 15 with count 10 give k from 15 to 19, written to
            // dst[dstOffset] through dst[dstOffset+4].
            int start = Math.max(bla.getMainStartPosition(), srcOffset);
            int end = Math.min(bla.getMainEndPosition(), srcOffset+count);
            for (int k = start; k < end; k++)
            {
                dst[dstOffset+k-srcOffset] += 1;
            }
        }
    }
    
    // reads reaching past the end of a circular chromosome are wrapped around to its start
    private final void accumulateCircularRead(ScatteredLocalAlignment sla, int srcOffset, double dst[], int dstOffset, int count)
    {
        int n = sla.getChildLocalAlignmentCount();
        for (int i =0 ; i < n; i++)
        {
            BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
            // Only blocks whose end reaches length() are wrapped; all other blocks take the plain
            // clipped path below.
            if (bla.getMainEndPosition() >= length())
            {
                // Both ends are reduced modulo the chromosome length. The block then splits into a
                // tail piece from start up to the window end or length(), and a head piece from
                // the window start or 0 up to end.
                int start = Math.max(ModulusTools.nonNegativeMod(bla.getMainStartPosition(), length()), srcOffset);
                int end = Math.min(ModulusTools.nonNegativeMod(bla.getMainEndPosition(), length()), srcOffset+count);
                
                // Worked example: length 100, block [95,105), window [0,100). This gives start 95,
                // endB 100, startB 0 and end 5, so positions 95 to 99 and then 0 to 4 are counted.
                int endB = Math.min(length(), srcOffset+count);
                int startB = Math.max(0, srcOffset);
                
                for (int k = start; k < endB; k++)
                {
                    dst[dstOffset+k-srcOffset] += 1;
                }
                for (int k = startB; k < end; k++)
                {
                    dst[dstOffset+k-srcOffset] += 1;
                }
            }
            else
            {
                // may not overflow the edge
                int start = Math.max(bla.getMainStartPosition(), srcOffset);
                int end = Math.min(bla.getMainEndPosition(), srcOffset+count);
                for (int k = start; k < end; k++)
                {
                    dst[dstOffset+k-srcOffset] += 1;
                }
            }
        }
    }
    
}
