/*
 * Builds a per-base coverage track, regardless of strand. Each aligned block of each alignment
 * intersecting the window adds 1 to every position it covers inside the window. On linear
 * chromosomes each block is clamped to the window. On circular chromosomes, blocks whose end
 * reaches length() are also split across the origin.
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

public final class ReadMappingCoverageSourceRaw extends ReadMappingCoverageSource {
	
	public ReadMappingCoverageSourceRaw(MatchList mls, Chromosome chr, PKSBoundedInputNormalizer quantileNorm) {
		super(MatchListSession.forMatchList(mls), chr, quantileNorm);
	}

	@Override
	public void arrayCopyInner(int position, final double[] dest, int offset,
			final int length) {
		
		// Both accumulators only add, so the window is zeroed first.
		Arrays.fill(dest, offset, offset + length, 0);
		
		MatchIntersection match = MatchListIntersections.mainRange(mls, position, position+length);
		ScatteredLocalAlignment lr;
		
		if (getChr().isCircular()) {
			while (match.findMatch(UnalignedEnds.EXCLUDE)) {
				lr = match.currentMatch();
				accumulateCircularRead(lr, position, dest, offset, length);
			}
		}
		
		else {
			while (match.findMatch(UnalignedEnds.EXCLUDE)) {
				lr = match.currentMatch();
				accumulateRead(lr, position, dest, offset, length);
			}
		}
	}
	
	private final void accumulateRead(ScatteredLocalAlignment lr, int position, final double[] dest, int offset, int length) {
		int bl = lr.getChildLocalAlignmentCount();
		for (int i = 0; i < bl; i++) {
			BasicLocalAlignment ba = lr.getChildLocalAlignment(i);
			// Clamps the half-open block to the window. A block [95,105) with position 100 and
			// length 10 gives start 100 and end 105, adding 1 to dest[offset] through dest[offset
			// + 4]. A block wholly outside the window gives start >= end and adds nothing.
			int start = Math.max(ba.getMainStartPosition(), position);
			int end = Math.min(ba.getMainEndPosition(), position + length);
			for (int j = start; j < end; j++) {
				dest[offset + j - position] += 1;
			}
		}
	}
	
	private final void accumulateCircularRead(ScatteredLocalAlignment lr, int position, final double[] dest, int offset, int length) {
		int bl = lr.getChildLocalAlignmentCount();
		for (int i = 0; i < bl; i++) {
			BasicLocalAlignment ba = lr.getChildLocalAlignment(i);
			// Do we go around the origin?
			if (ba.getMainEndPosition() >= length()) {
				// Both ends are reduced modulo length() before clamping. With length() 1000 and a
				// block [995,1005), start becomes 995 and end becomes 5.
				int start = Math.max(ModulusTools.nonNegativeMod(ba.getMainStartPosition(), length()), position);
				int end = Math.min(ModulusTools.nonNegativeMod(ba.getMainEndPosition(), length()), position + length);
				
				// Accumulate on both sides of the origin
				final int endTop = Math.min(length(), position + length);
				final int startLow = Math.max(0, position);

				// The first loop covers from start up to the origin or the window end. The second
				// covers from the window start (or 0) up to the wrapped end. With position 0 and
				// length 1000, positions 995..999 and 0..4 each get 1.
				for (int j = start; j < endTop; j++) {
					dest[offset + j - position] += 1;
				}
				
				for (int j = startLow; j < end; j++) {
					dest[offset + j - position] += 1;
				}
			}
			else {
				int start = Math.max(ba.getMainStartPosition(), position);
				int end = Math.min(ba.getMainEndPosition(), position + length);
				for (int j = start; j < end; j++) {
					dest[offset + j - position] += 1;
				}
			}

		}
	}
}
