/*
 * Accumulates per-position read coverage for one chromosome from alignments and reduces it to
 * bucket statistics through IntStatsBuilder. Each alignment's child segments increment counts over
 * their main ranges. Linear chromosomes use a sliding window. The window is flushed into the
 * builder as alignments advance, so alignments are expected in order of start position. Circular
 * chromosomes keep a full-length array because segments can wrap past the end. getStats finishes
 * either path and builds the result, so it is called after the last put.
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

class CoverageCollector implements Target<ScatteredLocalAlignment> {


	private final int length;

	/**
	 * Exactly one of ioCounts and slidingCounts is non-null: ioCounts for circular chromosomes,
	 * slidingCounts otherwise. The methods below choose their path by which one is set.
	 */
	private final IoArray.Session.Int ioCounts;
	private final SlidingIntArray slidingCounts;

	/**
	 * First position not yet handed to bucketStats on the sliding path; it only ever moves
	 * forward, to the position passed to advanceTo.
	 */
	private int windowStart = 0;
	private final IntStatsBuilder bucketStats;

	CoverageCollector(Chromosome chromosome, Granularity granularity) {
		this.length = chromosome.getLength();
		bucketStats = new IntStatsBuilder(length,granularity);
        // circular chromosomes need the full array since alignments may wrap past the end
        if( !chromosome.isCircular() ){
            ioCounts = null;
        }else {
            this.ioCounts = IoArrayFactory.createIntArray(length).createSession();
        }
        if( ioCounts != null){
            slidingCounts = null;
        } else{
            slidingCounts = new DefaultSlidingIntArray();
        }
	}

	@Override
	public void put(ScatteredLocalAlignment value) {
        if( slidingCounts != null ){
            // Positions behind the alignment's start can be flushed into bucketStats here, before
            // the segments are counted.
            advanceTo(value.getMainStartPosition());
        }
		for (int c = 0; c < value.getChildLocalAlignmentCount(); c++) {
			BasicLocalAlignment localAlignment = value.getChildLocalAlignment(c);
			incrementRange(localAlignment.getMainStartPosition(), localAlignment.getMainEndPosition());
		}
	}

	void incrementRange(int start, int end) {
        if( slidingCounts != null ) {
            for (int i = start; i < end; i++) {
                slidingCounts.add(i, 1);
            }
            return;
        }
        int limit;
        // Example: length 1000, start 990, end 1010 counts positions 990 to 999 here and 0 to 9 in
        // the wrap loop. When end is at most length, the wrap loop does nothing.
        limit = Math.min(length,end);
		for (int i = start; i < limit; i++) {
			ioCounts.add(i,1);
		}
		// the part of the range that wraps around to the start
		for (int i = 0; i < end-length; i++) {
			ioCounts.add(i,1);
		}
	}

	void advanceTo(int position) {
        if( windowStart == position ){
            return;
        }
		// only flush once the window has moved far enough, or when the end is reached
		if( position < length && position < windowStart + 1024){
			return;
		}
		// Dropped values are counts for positions from windowStart onward. The loop below gives
		// zero coverage to positions past them up to position, so the builder still receives one
		// value per position. Example: windowStart 0, position 1100 and 900 dropped values add 200
		// zeros.
		int[] dropped = slidingCounts.dropUntil(position, null);
		for (int i : dropped) {
			bucketStats.add(i);
		}
		for(int p = windowStart+dropped.length; p < position; p++) {
			bucketStats.add(0);
		}
		windowStart = position;
	}


	IntStatsData getStats() {
        if( slidingCounts!=null ){
            // Passing length makes position < length false, so the 1024 threshold is bypassed and
            // every remaining position is flushed.
            advanceTo(length);
        }else{
            ioCounts.close();
            // Every position's count is fed to the builder in position order, so buckets line up
            // with the chromosome from position 0.
            for (int i = 0, iLength = ioCounts.length(); i < iLength; i++) {
                int cov = ioCounts.get(i);
                bucketStats.add(cov);
            }
            ioCounts.getIoArray().cleanup();
        }
		return bucketStats.build();
	}

}
