/*
 * Scans the per-position values held by the base finder and emits one signature for each run of
 * consecutive positions below the lower cutoff or above the upper cutoff, rather than one per
 * position. Low runs and high runs are tracked separately, each with its own start, sum and
 * p-value sum, so one position can close one run while extending the other. Cutoffs must already
 * be set through setCutoff. The scan also rebuilds the shared frequency distribution from the
 * values it visits.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;

/**
 * Blocks of every region with aberrant values either lower or higher.
 */
abstract class AbstractMergingSignatureFinder extends AbstractSignatureFinder {
	/**
	 * Run-length threshold: a low run must be longer than this, while a high run needs at least
	 * this many positions before a signature is emitted.
	 */
	private final int minLength;

	public AbstractMergingSignatureFinder(final int mainEnd, final int minLength) {
		super(mainEnd);
        this.minLength = minLength;
	}

    /**
     * Same state checks as the base class: throws while reads are still being accepted, and
     * returns quietly when no feature type is reported or the cutoffs could not be estimated; only
     * the scanning step is replaced.
     */
    @Override
    public void findAbberantRegions(Activity activity, MatchListSession matches, SignatureList.Builder buffer) throws InterruptedException {
        if (state == State.ACCEPTING_READS) {
            throw new IllegalStateException("calculate cutoffs first");
        }
        if (lowerThanExpected() == null && higherThanExpected() == null || state == State.COULD_NOT_ESTIMATE) {
            return;
        }
        findAbberantRegionMerging(activity, matches, buffer);
    }

     private void findAbberantRegionMerging(Activity activity, MatchListSession matches, SignatureList.Builder buffer) throws InterruptedException {

        // Replaces any earlier distribution, so afterwards fd holds exactly the values at
        // positions 0 to mainEnd-1 seen by this scan.
        fd = new FrequencyDistribution();
        final boolean reportLower = lowerThanExpected() != null;
        final boolean reportHigher = higherThanExpected() != null;
        if (!reportHigher && !reportLower) {
            activity.setProgress(1.0);
            return;
        }
        // A start of -1 means no low run is open; otherwise it is the first position of the
        // current run.
        int lowstart = -1;
        int lowsum = 0;
        double lowPValueSum = 0;
        int lowmin = Integer.MAX_VALUE;
        int lowmax = Integer.MIN_VALUE;

        int highstart = -1;
        int highsum = 0;
        double highPValueSum = 0;
        int highmin = Integer.MAX_VALUE;
        int highmax = Integer.MIN_VALUE;

        for (int i=0;i<mainEnd;i++) {
            final int v = getValue(i);
            fd.add(v);
            // n1 is the lower and n2 the upper cutoff for position i; the value is compared
            // strictly against both.
            DoubleInt cutoff = cutoffs.getCutOff(i);
            // low coverage
            if (reportLower && v<cutoff.n1) {
                if (lowstart==-1) {
                    lowstart = i;
                }
                lowmin = Math.min(lowmin, v);
                lowmax = Math.max(lowmax, v);

                lowsum += v;
                lowPValueSum += cutoffs.getPValue(v, i);
            } else {
                // The run ended at the previous position, so it spans lowstart up to but not
                // including i; for example lowstart 10 and i 15 cover five positions, and a lowsum
                // of 23 gives an integer mean of 4.
                if (lowstart!=-1) {
                    if (i-lowstart>minLength) {
                        // Integer division truncates the mean, while the p-value is the plain
                        // average of the per-position p-values over the run.
                        final int meanInRegion = lowsum/(i-lowstart);
                        double pValue = lowPValueSum/(i-lowstart);
                        Signature s = SignatureUtil.createRawSignature(lowstart, i, pValue, meanInRegion, lowerThanExpected());
                        buffer.consume(s);
                    }
                    // All accumulators are reset so the next position below the cutoff opens a
                    // fresh run.
                    lowstart = -1;
                    lowPValueSum = 0;
                    lowsum = 0;
                    lowmin = Integer.MAX_VALUE;
                    lowmax = Integer.MIN_VALUE;
                }
            }

            // high coverage
            if (reportHigher && v>cutoff.n2) {
                if (highstart==-1) {
                    highstart = i;
                }
                highsum += v;
                highPValueSum += cutoffs.getPValue(v, i);
                highmin = Math.min(highmin, v);
                highmax = Math.max(highmax, v);

            } else {
                if (highstart!=-1) {
                    // With minLength 0, any high run of one or more positions qualifies; with
                    // minLength 3, a run of exactly three positions is kept.
                    if (i-highstart>=minLength) {
                        int meanInRegion = highsum/(i-highstart);
                        double pValue = highPValueSum/(i-highstart);
                        Signature s = SignatureUtil.createRawSignature(highstart, i, pValue, meanInRegion, higherThanExpected());
                        buffer.consume(s);
                    }
                    highstart = -1;
                    highmax = Integer.MIN_VALUE;
                    highmin = Integer.MAX_VALUE;
                    highsum=0;
                    highPValueSum = 0;
                }
            }
            // Runs every 1024 positions, including i = 0: checkStop lets the activity interrupt
            // the scan, and progress is set to the fraction of positions done.
            if ((i & 1023) ==0 ) {
                activity.checkStop();
                activity.setProgress((double)i/mainEnd);
            }
       }
    }
}
