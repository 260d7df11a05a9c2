package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * Utility class for finding regions with low coverage.
 * <p>
 * The coverage values near the current searching point are cached to avoid recomputing them for
 * every position.
 */
public final class LowCoverageRegionSearcher {
    /**
     * The number of coverage values computed in one go when searching upwards from a position.
     */
    private static final int BUFFER_SIZE = 100000;

    private final MatchList matchList;
    private final GlobalAlignment globalAlignment;
    private final SymbolSource reference;
    private Region previousResult = null;
    private int coverageValuesOffset;
    private int[] coverageValues;

    /**
     * The cluster provides the match list, the global alignment and its main sequence, which is
     * used as the reference.
     */
    public LowCoverageRegionSearcher(SequenceCluster matchList) {
        this.matchList = matchList;
        this.globalAlignment = matchList.getGlobalAlignment();
        this.reference = matchList.getMainSequence();
    }

    public LowCoverageRegionSearcher(
        MatchList matchList,
        GlobalAlignment globalAlignment,
        SymbolSource reference
    ) {
        this.matchList = matchList;
        this.globalAlignment = globalAlignment;
        this.reference = reference;
    }

    /**
     * Finds the next stretch of the consensus where the coverage is at the specified level or below
     * from the end of the previous result.
     *
     * @param threshold the maximum coverage to find regions with
     *
     * @return the next region with low coverage, or null if none is found.
     */
    public Region findNext (int threshold) {
        // After a null result the next call searches from position 0 again. Otherwise it resumes
        // just after the previous region's last position.
        if (previousResult == null) {
            previousResult = findNext(threshold, 0);
        } else {
            previousResult = findNext(threshold, previousResult.getLastPos().getMax() + 1);
        }
        return previousResult;
    }

    /**
     * Finds the next stretch of the consensus where the coverage is at the specified level or below.
     *
     * @param threshold        the maximum coverage to find regions with
     * @param minStartPosition the position to start searching from. The returned region may start
     *                         before it if the low coverage extends to the left of it.
     *
     * @return the next region with low coverage, or null if none is found.
     */
    public Region findNext (int threshold, int minStartPosition) {
        final int length = globalAlignment.getLength(false);
        // Also covers an empty alignment, where the length is 0.
        if (length <= minStartPosition) {
            return null;
        }
        try {
            // If the maximum coverage is at or below the threshold, the whole alignment is one
            // region, even when minStartPosition is above 0.
            if (globalAlignment.getMaxCoverage() <= threshold) {
                return new Region(0, length);
            }
        } catch (UnsupportedOperationException e) {
            // maximum coverage not available; search position by position instead
        }

        int start = minStartPosition;
        // Walks left while positions are low, so a region that started earlier is returned whole.
        // Position 0 is not tested here; the forward loop tests it.
        while (0 < start && isCoverageAtOrBelow(globalAlignment, threshold, start, false)) {
            start--;
        }

        while (start < length && !isCoverageAtOrBelow(globalAlignment, threshold, start, true)) {
            start++;
        }

        if (start == length) {
            return null;
        }

        // Positions from start up to minStartPosition were already found low, so scanning resumes
        // there. Example: threshold 2, coverage [5,1,1,3], minStartPosition 2 gives start 1, end
        // 3, and Region(1, 3).
        int end = Math.max(start + 1, minStartPosition);
        while (end < length && isCoverageAtOrBelow(globalAlignment, threshold, end, true)) {
            end++;
        }

        // end is exclusive: it is the first position above the threshold, or length.
        return new Region(start, end);
    }

    /**
     * Checks if the coverage in the specified position is at most the specified threshold. The
     * directionality is necessary as small intervals above and below the specified position will be
     * cached in an attempt to avoid unnecessary re-computations of coverage.
     *
     * @param globalAlignment the global alignment to get coverage values from
     * @param threshold       the coverage threshold to check
     * @param position        the position to check if the coverage at the given point is at or below
     *                        the specified threshold
     * @param up              true if coverage values should be cached directly above the specified
     *                        position, false if they should be cached directly below.
     *
     * @return true if the coverage of <code>globalAlignment</code> at
     * <code>position</code> is at or below the specified <code>threshold</code>
     */
    private boolean isCoverageAtOrBelow (
        final GlobalAlignment globalAlignment,
        final int threshold,
        final int position,
        final boolean up
    ) {
        // One window serves both directions. A leftward refill replaces an upward window, and the
        // other way round. position must be below getLength(false).
        if (coverageValues == null
            || position < coverageValuesOffset
            || coverageValuesOffset + coverageValues.length <= position) {
            int minPos;
            int maxPos;
            if (up) {
                minPos = position;
                maxPos = Math.min(minPos + BUFFER_SIZE, globalAlignment.getLength(false));
            } else {
                // At most 100 positions below plus the position itself, so the window holds up to
                // 101 values.
                minPos = Math.max(0, position - 100);
                maxPos = position + 1;
            }
            // The array is reused only when the size matches, because fillValues writes into it in
            // place.
            if (coverageValues == null || coverageValues.length != maxPos - minPos) {
                coverageValues = new int[maxPos - minPos];
            }
            coverageValuesOffset = minPos;
            Counter.fillValues(
                matchList,
                globalAlignment,
                reference,
                minPos,
                maxPos,
                new Counter[] { Counter.COVERAGE },
                new int[][] { coverageValues }
            );
        }

        return coverageValues[position - coverageValuesOffset] <= threshold;
    }
}
