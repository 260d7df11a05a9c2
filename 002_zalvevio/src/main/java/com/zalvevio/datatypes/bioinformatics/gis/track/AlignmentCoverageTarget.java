/*
 * Accumulates per-base alignment coverage for one chromosome and turns it into IntStatsData
 * through an IntStatsAccumulator. put adds one to every position covered by each child alignment,
 * and build is called once after the last put. A linear chromosome keeps its counts in a sliding
 * array that is flushed into the accumulator as positions advance, so alignments must arrive
 * sorted by main start. A circular chromosome keeps a full-length array instead, wraps ranges
 * around the origin, and feeds every count to the accumulator at build.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingIntArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

class AlignmentCoverageTarget implements Target<ScatteredLocalAlignment> {
	private final int chromosomeLength;
	private final IntStatsAccumulator statsBuilder;
	private final SlidingIntArray slidingCounts;
	private int position = 0;
	/**
	 * Exactly one of circularCounts and slidingCounts is non-null, depending on whether the
	 * chromosome is circular; put, addRange and build branch on slidingCounts.
	 */
	private final IoArray.Session.Int circularCounts;

	AlignmentCoverageTarget(Chromosome c, Granularity granularity) {
		chromosomeLength = c.getLength();
		statsBuilder = new IntStatsAccumulator(chromosomeLength, granularity);
		if (c.isCircular()) {
			circularCounts = IoArrayFactory.createIntArray(chromosomeLength).createSession();
			slidingCounts = null;
		} else {
			circularCounts = null;
			slidingCounts = new DefaultSlidingIntArray();
		}
	}
	@Override
	public void put(ScatteredLocalAlignment a) {
		if (slidingCounts!=null) {
			// With sorted input, positions before this start get no more counts, so they can be
			// flushed first.
			advanceTo(a.getMainStartPosition());
		}
		for (int i = 0; i < a.getChildLocalAlignmentCount(); i++) {
			BasicLocalAlignment child = a.getChildLocalAlignment(i);
			addRange(child.getMainStartPosition(), child.getMainEndPosition());
		}
	}
	
	void addRange(int from, int to) {
		if (slidingCounts!=null) {
			for (int i = from; i < to; i++) {
				slidingCounts.add(i, 1);
			}
		} else {
			// if the range crosses the boundary
			if (from<chromosomeLength && to>=chromosomeLength) {
				// Ranges are half-open. With length 100, from 95 and to 105, positions 95 to 99
				// and then 0 to 4 are counted.
				for (int i = from; i < chromosomeLength; i++) {
					circularCounts.add(i, 1);
				}
				for (int i = 0; i < to-chromosomeLength; i++) {
					circularCounts.add(i, 1);
				}
			} else {
				// Here both ends lie on the same side of the origin, so a range wholly past the
				// end, such as 105 to 110, maps to 5 to 10.
				from = from%chromosomeLength;
				to = to % chromosomeLength;
				for (int i = from; i < to; i++) {
					circularCounts.add(i, 1);
				}
			}
		}
	}
	
	void advanceTo(int newPosition) {
		if(position==newPosition) {
			return;
		}
		// Flushing is batched: it runs only at or past the chromosome end, or once the target is
		// at least 1024 positions ahead. From position 0, a start of 500 returns here and a start
		// of 1024 flushes.
		if( !(newPosition>=chromosomeLength || newPosition>=position+1024)) {
			return;
		}
		
		int[] counts = (int[])slidingCounts.dropUntil(newPosition, null);
		// update statsBuilder with all elements until newPosition
		for (int i = 0; i < counts.length; i++) {
			statsBuilder.add(counts[i]);
		}
		// Pads with zeros so the accumulator gets one value per position. For example, position 0,
		// newPosition 2048 and 1500 returned counts add 548 zeros.
		for (int i = position+counts.length; i < newPosition; i++) {
			statsBuilder.add(0);
		}
		position = newPosition;
	}
	
	IntStatsData build() {
		if (slidingCounts!=null) {
			// Flushes the remaining counts and zero-pads up to the chromosome end.
			advanceTo(chromosomeLength);
		} else {
			// The session is closed before the whole array is read, and the array is cleaned up
			// after its values are passed on.
			circularCounts.close();
			int length = circularCounts.length();
			for (int i = 0; i < length; i++) {
				statsBuilder.add(circularCounts.get(i));
			}
			circularCounts.getIoArray().cleanup();
		}
		

		return statsBuilder.toStatsData();
	}
}
