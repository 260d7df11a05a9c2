package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * This class is able to repeatedly find the next low coverage region in an alignment.
 * It caches coverage values and works efficiently as long as the windows of the successive find queries
 * don't jump too much around.
 */
public final class LowCoverageRegionSearcher {
    /**
     * A forward lookup caches up to 100,000 positions. A backward lookup loads at most 101
     * positions.
     */
    private static final int BUFFER_SIZE = 100 * 1000;

    private final MatchList matchList;
    private final GlobalAlignment ga;
    private final SymbolSource reference;
    /**
     * Once a search returns null, the next findNext(int) call starts again from position 0.
     */
    private Region previousResult = null;
    private int coverageValuesOffset;
    private int[] coverageValues;

    /**
     * Constructor
     *
     * @param matchList Sequence cluster
     */
    public LowCoverageRegionSearcher(SequenceCluster matchList) {
        this.matchList = matchList;
        this.ga = matchList.getGlobalAlignment();
        this.reference = matchList.getMainSequence();
    }

    /**
     * Constructor
     */
    public LowCoverageRegionSearcher(MatchList matchList, GlobalAlignment ga, SymbolSource reference) {
        this.matchList = matchList;
        this.ga = ga;
        this.reference = reference;
    }

    /**
     * Finds the next low coverage region from where the previous one was found.
     */
    public Region findNext(int lowCoverageThreshold) {
        if (previousResult == null) {
            previousResult = findNext(lowCoverageThreshold, 0);
        } else {
            previousResult = findNext(lowCoverageThreshold, previousResult.getLastPos().getMax() + 1);
        }
        return previousResult;
    }

    /**
     * Finds the next low coverage region at or after the given offset.
     */
    public Region findNext(int lowCoverageThreshold, int offset) {
        int length = ga.getLength(false);
        // An offset at or past the length gives null.
        if (length <= offset) return null;
        try {
            // If no position exceeds the threshold, the whole range from 0 to length is returned,
            // whatever the offset.
            if (ga.getMaxCoverage() <= lowCoverageThreshold) {
                //the entire alignment is small coverage
                return new Region(0, length);
            }
        } catch (UnsupportedOperationException e) {
            // Nothing. Max coverage is unavailable, fall back to scanning
        }

        int start = offset;
        //search backwards from offset
        while (0 < start && isCoverageAtOrBelow(ga, lowCoverageThreshold, start, false)) {
            --start;
        }
        //now search for start of a low coverage region
        while (start < length && !isCoverageAtOrBelow(ga, lowCoverageThreshold, start, true)) {
            ++start;
        }
        if (start == length) return null; // nothing found
        // end is at least start + 1 and never before the offset, so the returned region is never
        // empty.
        int end = Math.max(start + 1, offset);
        //search forward to find end of low coverage region
        while (end < length && isCoverageAtOrBelow(ga, lowCoverageThreshold, end, true)) {
            ++end;
        }
        return new Region(start, end);
    }


    private boolean isCoverageAtOrBelow(GlobalAlignment globalAlignment, int threshold, int alignPos,
                                        boolean isFwd) {
        // The window is reloaded only when the position falls outside the cached range from
        // coverageValuesOffset to coverageValuesOffset + length.
        if (coverageValues == null || alignPos < coverageValuesOffset ||
                coverageValuesOffset + coverageValues.length <= alignPos) {
            int start, end;
            if (isFwd) {
                start = alignPos;
                end = Math.min(start + BUFFER_SIZE, globalAlignment.getLength(false));
            } else {
                // The backward window ends at alignPos, so the backward scan, which moves one
                // position at a time, keeps hitting the cache.
                start = Math.max(0, alignPos - 100);
                end = alignPos + 1;
            }
            // The array is reused when the window size is unchanged.
            if (coverageValues == null || coverageValues.length != end - start)
                coverageValues = new int[end - start];
            coverageValuesOffset = start;
            Counter.fillValues(matchList, globalAlignment, reference, start, end,
                    new Counter[]{Counter.COVERAGE},
                    new int[][]{coverageValues});
        }
        return coverageValues[alignPos - coverageValuesOffset] <= threshold;
    }
}
