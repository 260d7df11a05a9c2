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

/**
 * Calculates coverage stats.
 */
class CoverageStatsCalculator implements Target<ScatteredLocalAlignment> {
	
	/**
	 * Linear chromosomes are flushed in steps of at least this many positions.
	 */
	private static final int BLOCK_SIZE = 1024;
	
    private final int length;
    private final IntStatsDataAccumulator acc;
    /**
     * Slider holds start/end deltas. previousSliderValue is their running sum, which gives the
     * coverage at the last position flushed.
     */
    private final SlidingIntArray slider; // only for linear chromosomes
    private int previousSliderValue;
    private int done = 0; // first position not yet accumulated
    /**
     * For circular chromosomes every position is counted directly, because wrapped reads touch the
     * start of the chromosome again.
     */
    private final IoArray.Session.Int session; // only for circular chromosomes

    /**
     * Creates a calculator for one chromosome.
     * @param chromosome the chromosome whose coverage is calculated
     * @param granularity the granularity of the stats
     */
    CoverageStatsCalculator(Chromosome chromosome, Granularity granularity) {
        length = chromosome.getLength();
        acc = new IntStatsDataAccumulator(length, granularity);
        if (chromosome.isCircular()) {
        	session = IoArrayFactory.createIntArray(length).createSession();
        	slider = null;
        } else {
        	session = null;
        	slider = new DefaultSlidingIntArray();
        }
        previousSliderValue = 0;
    }

    /** 
     * Adds the coverage of all child alignments of the given alignment.
     */
    public void put(ScatteredLocalAlignment sla) {
        // Alignments must arrive ordered by start. Everything before this start is final and can
        // be flushed.
        if (slider != null)
            doneWith(sla.getMainStartPosition());
        for (int i = 0; i < sla.getChildLocalAlignmentCount(); i++) {
            BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
            int start = bla.getMainStartPosition();
            int end = bla.getMainEndPosition();
            increase(start, end);
        }
    }

    /*
     * adds 1 to the count for the positions with startMainPos <= pos < endMainPos
     * but with positions ranging from 0 to length-1
     */
    void increase(int startMainPos, int endMainPos) {
        if (slider != null) {
            // Stores +1 at the start and -1 at the end, so the running sum gives coverage. For
            // example, reads [2,5) and [4,6) give 1 at 2..3, 2 at 4 and 1 at 5.
            slider.add(startMainPos, 1);
            slider.add(endMainPos, -1);
        } else {
        	// Example for length 100: start 95, end 103 counts positions 95..99 and 0..2.
        	if (startMainPos < length && endMainPos >= length) {
        		// circular around the end
                for (int i = startMainPos, n = length; i < n; i++)
                	session.add(i, 1);
                for (int i = 0; i < endMainPos - length; i++)
                	session.add(i, 1);
            } else {
                // Positions at or past the length are folded back. For example, 105..110 with
                // length 100 counts 5..9.
                for (int i = startMainPos % length, n = endMainPos % length; i < n; i++)
                    session.add(i, 1);
            }
        }
    }

    /*
     * Indicates that all matches with startMainPos < mainPos have been added.
     */
    void doneWith(int mainPos) {
        if (done == mainPos)
            return; // to allow calls with unchanged positions
        // With done 0, a mainPos of 500 returns here, while 1024 flushes. Reaching the length
        // always flushes.
        if (mainPos < length && mainPos < done + BLOCK_SIZE)
            return; // small block ahead
        // Each dropped entry is a delta; adding it to the running sum gives that position's
        // coverage.
        int[] dropped = (int[]) slider.dropUntil(mainPos, null);
        for (int d : dropped) {
            previousSliderValue += d;
            acc.accumulateValue(previousSliderValue);
        }
        // Positions after the dropped entries and up to mainPos are counted as zero coverage.
        int intervalLength = mainPos - (done + dropped.length);
        acc.accumulateZeroInterval(intervalLength);
        done = mainPos;
    }

    /**
     * Finishes the processing and returns the result.
     */
    IntStatsData finish() {
    	if (slider != null) {
    		// Flushes everything up to the chromosome end.
    		doneWith(length);
    	} else {
    		session.close();
    		for (int i = 0, n = session.length(); i < n; i++)
    			acc.accumulateValue(session.get(i));
    		// The circular array is only needed until all positions are accumulated.
    		session.getIoArray().cleanup();
    	}
        return acc.finish();
    }
    
}
