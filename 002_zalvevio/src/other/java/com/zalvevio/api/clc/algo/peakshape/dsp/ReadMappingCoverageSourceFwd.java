/*
 * Builds a forward-strand start-count track. For a window it zeroes the output, walks the
 * alignments that intersect the window, and adds 1 at the start position of each paired-end
 * alignment or each alignment without the reverse-complemented flag. The stats-based constructor
 * derives the normalizer from the chromosome's forward coverage distribution.
 */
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

public final class ReadMappingCoverageSourceFwd extends ReadMappingCoverageSource {
	
	public ReadMappingCoverageSourceFwd(MatchList mls, Chromosome chr, PKSChIPSeqStats stats) {
		this(mls, chr, QuantileNormalization.fromCounts(stats.getCoverageDistributionFwd(chr)));
	}
	
	public ReadMappingCoverageSourceFwd(MatchList mls, Chromosome chr, PKSBoundedInputNormalizer quantileNorm) {
		super(MatchListSession.forMatchList(mls), chr, quantileNorm);
	}



	@Override
	public void arrayCopyInner(int position,
			final double[] dest, final int offset, final int length) {
		
		// Counts are accumulated with +=, so the window has to start at zero.
		Arrays.fill(dest, offset, offset + length, 0);
		
		MatchIntersection match = MatchListIntersections.mainRange(mls, position, position+length);
		ScatteredLocalAlignment lr;
		
		/* For each paired or forward strand read whose start position
		 * lies within the requested range, add 1 to the corresponding
		 * slot in the output.
		 */
		
		while (match.findMatch(UnalignedEnds.EXCLUDE)) {
			
			lr = match.currentMatch();
			int relmain = lr.getMainStartPosition();
			
			// Alignments that overlap the window but start before it are skipped. With position
			// 100 and length 10, a start of 95 is ignored and a start of 103 adds 1 to dest[offset
			// + 3].
			if ((lr instanceof PairedEndLocalAlignment || !lr.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) &&
				 (relmain >= position && relmain < position + length)) {
				dest[offset + relmain - position] += 1;
			}
		}
	}
}
