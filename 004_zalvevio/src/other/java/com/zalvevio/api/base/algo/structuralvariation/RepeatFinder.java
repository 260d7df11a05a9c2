/*
 * Finds the strongest tandem repeat in a byte sequence. For each unit size from 1 to maxSize, the
 * private findRepeat compares every byte with the one a unit further on and keeps the longest
 * unbroken run of matches. The public method keeps the best unit size and copies that unit out of
 * the sequence.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.Arrays;

public final class RepeatFinder {

	/**
	 * Result of findRepeat: the repeat unit, its copy count and its start position relative to the
	 * searched array.
	 */
	public static class Repeat {
		private Repeat(byte[] seq, int count, int pos) {
			sequence = seq;
			this.count = count;
			startPos = pos;
		}

		public int repeatUnitSize() {
			return sequence.length;
		}

		public int repeatSize() {
			// Unit length times count, so endPos is the start plus this span.
			return sequence.length * count;
		}

		/**
		 * @return relative pos
		 */
		public int startPos() {
			return startPos;
		}

		public int endPos() {
			return startPos + repeatSize();
		}

		public byte[] sequence() {
			return sequence;
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Repeat [repeatUnitSize()=");
			builder.append(repeatUnitSize());
			builder.append(", repeatSize()=");
			builder.append(repeatSize());
			builder.append(", startPos()=");
			builder.append(startPos());
			builder.append(", endPos()=");
			builder.append(endPos());
			builder.append("]");
			return builder.toString();
		}

		private final byte[] sequence;
		private final int count;
		private final int startPos;
	}

	public static Repeat findRepeat(byte[] seq, int maxSize) {

		int i = 1;
		DoubleInt coord = null;

		int maxPossSize = 0;
		int maxRepeatSize = 0;
		int maxRepeats = 0;
		int maxPos = 0;
		while (i <= maxSize) {
			DoubleInt coords = findRepeat(i, seq);
			if (coords != null) {
				final int size = coords.n2 - coords.n1;
				final int numCopies = size/i;
				// The comparisons are strict, so on a tie the smaller unit size wins; a longer
				// span alone can also replace the current best.
				if (numCopies > maxRepeats || size > maxRepeatSize) {
					maxRepeats = numCopies;
					maxPossSize = i;
					maxRepeatSize = size;
					maxPos = coords.n1;
					coord = coords;
				}
			}
			++i;
		}
		if (coord == null) return null;
		// Example with "ACACAC" and maxSize 3: unit 1 matches nowhere; unit 2 matches over 0..4,
		// giving a count of 4/2 = 2 at start 0; unit 3 matches nowhere. The result is unit "AC",
		// count 2, endPos 4.
		byte[] seqNew = Arrays.copyOfRange(seq, coord.n1, coord.n1 + maxPossSize);
		return new Repeat(seqNew, maxRepeats, maxPos);

	}

	/**
	 * Returns [start, start + run length) for the longest run where seq[k] equals seq[k + i].
	 * Returns null if no position matches, which includes a sequence no longer than i.
	 */
	private static DoubleInt findRepeat(int i, byte[] seq) {
		int nStart = 0;
		int nRep = 0;
		int maxPos = -1;
		int maxRep = -1;
		boolean last = false;
		int test;
		int i2 = i;
		int maxPos2 = seq.length - i;
		for (test = 0; test < maxPos2; ++test) {
			if (seq[test] == seq[i2]) {
				if (last) {
					++nRep;
				} else {
					nRep = 1;
					nStart = test;
					last = true;
				}
			} else {
				if (last) {
					if (nRep > maxRep) {
						maxRep = nRep;
						maxPos = nStart;
					}
					last = false;
				}
			}
			++i2;
		}
		// Closes a run that reaches the end of the compared range.
		if (last) {
			if (nRep > maxRep) {
				maxRep = nRep;
				maxPos = nStart;
			}
		}
		return maxRep == -1 ? null : new DoubleInt(maxPos, maxPos + maxRep);
	}

}
