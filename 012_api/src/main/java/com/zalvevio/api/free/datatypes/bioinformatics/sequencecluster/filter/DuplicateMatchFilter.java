package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Matches all reads that are duplicates (marked as duplicated or identical mapping position)
 */
public final class DuplicateMatchFilter implements MatchFilterCriterion {

    // memory
    // assuming sorted matches
    private int previousMainStart;
    /**
     * Previous match's coordinates, compared against the next match. One instance must see a
     * single sorted stream of matches.
     */
    private int previousMainEnd;
    private int previousMainSpan;

    /**
     * MAX_VALUE start means the first match is never a positional duplicate unless its coordinates
     * are all MAX_VALUE.
     */
    public DuplicateMatchFilter() {
        previousMainEnd = previousMainSpan = previousMainStart = Integer.MAX_VALUE;
    }

    public String getExplanation(boolean isInverted) {
        return isInverted ? "were found to be uniques" : "were found to be duplicates";
    }

    /**
     * Stateful: the result depends on the match passed just before. Only adjacent matches are
     * compared, so unsorted input misses duplicates.
     */
    public boolean isPositive(ScatteredLocalAlignment match) {
        // get match characteristics
        final int mainStart = match.getMainStartPosition();
        final int mainEnd = match.getMainEndPosition();
        final int mainSpan = match.getMainSpanSize();

        // a duplicate is defined as identical main start, end and span
        // so if the previous shared this position, we're seeing a duplicate
        final boolean isDuplicate = previousMainStart == mainStart && previousMainEnd == mainEnd &&
                previousMainSpan == mainSpan;

        // memorize now for next time
        previousMainStart = mainStart;
        // Stored after the comparison so the current match is compared with its predecessor, not
        // with itself.
        previousMainEnd = mainEnd;
        previousMainSpan = mainSpan;

        // positional duplicate or flagged as duplicate
        return isDuplicate || match.hasFlag(AlignmentFlag.DUPLICATE);
    }
}
