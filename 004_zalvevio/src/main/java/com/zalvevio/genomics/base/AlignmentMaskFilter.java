package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

/**
 * Sets alternative symbol -2 on alignment positions whose flag in the mask array is false. A
 * position's flag is true when the windowSize positions on each side of it, not counting the
 * position itself, hold at most maxMismatches mismatches.
 */
public class AlignmentMaskFilter implements AlignmentEventHandler {
	/**
	 * Maximum number of mismatches for a position to be marked unmasked.
	 */
	private int maxMismatches;
	/**
	 * Number of bases to each side to consider for mismatches.
	 */
	private int windowSize;
	/**
	 * Array of alignment positions; true if the position should not be masked.
	 */
	private boolean[] masked;
	/**
	 * The current alignment.
	 */
	private AlignmentInfo alignment;
	
	public AlignmentMaskFilter(int mmCount, int ws) {
		maxMismatches = mmCount;
		windowSize = ws;
	}

	@Override
	public ListenerChain getNext() {
		// Each link gets its own instance because the mask and alignment fields are per-alignment
		// state.
		return new AlignmentMaskFilter(maxMismatches, windowSize);
	}

	@Override
	public PositionSink getSink() {
		return new MaskedPositionFilter();
	}

	private class MaskedPositionFilter implements PositionSink {
		@Override
		public void init(int a, int b, int c, byte d) {
		}

		@Override
		public void onPosition(PositionInfo pi) {
			// addAlignment clears the mask, so the first position of each alignment builds it.
			// Later positions of that alignment reuse it.
			if (masked == null) {
				computeMask(pi);
			}
			if (!masked[pi.getAlignmentPosition()]) {
				pi.setAlternativeSymbol12((byte)-2);
			}
		}
		
	}

	/**
	 * Stores the new alignment and discards the mask of the previous one.
	 */
	@Override
	public void addAlignment(AlignmentInfo a, int con) {
		alignment = a;
		masked = null;
	}

	/**
	 * Create a new mask array for the given alignment, using event position pi.
	 * The event should correspond to the first such event for the given alignment.
	 */
	private void computeMask(PositionInfo pi) {
		boolean [] windowMask;
		int windowCount, nextWindowCount;
		BasicLocalAlignment bla = alignment.getBasicLocalAlignment();
		IntegerIterator msi = bla.getMainSequencePositionIterator();
		IntegerIterator rsi = bla.getMatchSequencePositionIterator();
		byte readSymbol, mainSymbol;
		int apos = 0, mpos, rpos;
		int baseCount;

		// windowSize must be at least 1, or the modulo on the zero-length ring buffer throws.
		// windowCount starts at 2*windowSize, counting the not-yet-seen positions as mismatches.
		// Each of the first 2*windowSize steps then removes one of them.
		windowMask = new boolean[windowSize*2];
		windowCount = 2*windowSize;
		masked = new boolean[bla.getMatchLength()];
		while (msi.hasNext()) {
			mpos = msi.next();
			rpos = rsi.next();
			readSymbol = -1;
			mainSymbol = -1;
			if (rpos >= 0) {
				if (pi.isReverse()) {
					// Mirrors the read position within the segment. With start 0 and end 100,
					// position 0 maps to 99.
					rpos = pi.getSegmentStart()+pi.getSegmentEnd()-1-rpos;
				}
				readSymbol = alignment.getReadSymbol(rpos);
				if (pi.isReverse() && readSymbol >= 0 && readSymbol <= 3) {
					// XOR with 3 swaps 0 with 3 and 1 with 2. Other values are left alone.
					readSymbol ^= 3;
				}	
			}
			if (mpos >= 0) {
				mainSymbol = alignment.getMainSymbol(mpos);
			}
			if (readSymbol != mainSymbol) {
				windowCount++;
			}
			// windowCount now covers positions apos-2*windowSize..apos. The centre,
			// apos-windowSize, is subtracted if it mismatched.
			if (apos >= 2*windowSize) {
				baseCount = windowCount;
				if (!windowMask[(apos-windowSize) % windowMask.length]) {
					baseCount--;
				}
				masked[apos-windowSize] = (baseCount <= maxMismatches);
				// The first full window also decides the leading windowSize positions, which never
				// become a centre.
				if (apos == 2*windowSize) {
					for (int i=0; i<windowSize; i++) {
						baseCount = windowCount;
						if (!windowMask[i]) {
							baseCount--;
						}
						masked[i] = (baseCount <= maxMismatches);
					}
				}
			}
			if (!windowMask[apos % windowMask.length]) {
				windowCount--;
			}
			windowMask[apos % windowMask.length] = (readSymbol == mainSymbol);
			apos++;
		}
		// Compute mask for last windowSize
		if (masked.length > windowSize*2) {
			// Only the trailing windowSize positions are filled here. A match length of
			// 2*windowSize or less never sets any flag, so every position gets -2.
			for (int i=masked.length-windowSize; i<masked.length; i++) {
				nextWindowCount = windowCount;
				if (!windowMask[i % windowMask.length]) {
					nextWindowCount--;
				}
				masked[i] = (nextWindowCount <= maxMismatches);
			}
		}
	}

	@Override
	public void removeAlignment(AlignmentInfo a, int count) {
	}

}
