/*
 * Builds a reverse-strand end-count track. For a window it zeroes the output, walks the alignments
 * intersecting the window, and adds 1 at the last covered position of each paired-end alignment or
 * each alignment with the reverse-complemented flag. The stats-based constructor derives the
 * normalizer from the chromosome's reverse coverage distribution.
 */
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

public final class ReadMappingCoverageSourceRev extends ReadMappingCoverageSource {
	
	
	public ReadMappingCoverageSourceRev(MatchList mls, Chromosome chr, PKSChIPSeqStats stats) {
		this(mls, chr, QuantileNormalization.fromCounts(stats.getCoverageDistributionRev(chr)));
	}
	
	public ReadMappingCoverageSourceRev(MatchList mls, Chromosome chr, PKSBoundedInputNormalizer quantileNorm) {
		super(MatchListSession.forMatchList(mls), chr, quantileNorm);
	}
	
	@Override
	public void arrayCopyInner(int position,
			final double[] dest, final int offset, final int length) {
		
		// Zeroing is required because counts are added with +=.
		Arrays.fill(dest, offset, offset + length, 0);
		
		MatchIntersection match = MatchListIntersections.mainRange(mls, position, position+length);
		ScatteredLocalAlignment lr;
		
		/* For each paired or reverse strand read whose last position
		 * lies within the requested range, add 1 to the corresponding
		 * slot in the output. On circular chromosomes the last position
		 * is wrapped around the origin.
		 */
		
		if (getChr().isCircular()) {
			while (match.findMatch(UnalignedEnds.EXCLUDE)) {
				lr = match.currentMatch();
				if (lr instanceof PairedEndLocalAlignment || lr.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
					// The main end position is treated as exclusive, so the last covered base is
					// end minus 1. On a circular chromosome with length() 1000, an alignment
					// ending at 1001 maps to 0.
					int relOrigin = ModulusTools.nonNegativeMod(lr.getMainEndPosition()-1 , length());
					if (relOrigin >= position && relOrigin < position + length) {
						dest[offset + relOrigin - position] += 1;
					}
				}
			}
		}
		else {
			while (match.findMatch(UnalignedEnds.EXCLUDE)) {
				lr = match.currentMatch();
				if (lr instanceof PairedEndLocalAlignment || lr.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
					// With position 140 and length 20, an alignment ending at 150 adds 1 to
					// dest[offset + 9]. Ends outside the window are dropped even when the
					// alignment itself overlaps it.
					int relOrigin = lr.getMainEndPosition()-1;
					if (relOrigin >= position && relOrigin < position + length) {
						dest[offset + relOrigin - position] += 1;
					}
				}
			}
		}
	}
}
