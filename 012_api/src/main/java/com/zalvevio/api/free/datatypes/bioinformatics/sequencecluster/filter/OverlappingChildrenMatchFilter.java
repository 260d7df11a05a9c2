/*
 * Decides whether the child alignments of a match overlap on the main sequence, after widening a
 * child by one position on each side whose match offset is nonzero. Exactly two children are
 * compared directly. Larger counts are copied into reusable 128-slot buffers, sorted and scanned
 * pairwise. Each call overwrites the buffers, so only their first childCount entries are
 * meaningful.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Arrays;

/**
 * Matches all reads that have overlapping children
 */
public final class OverlappingChildrenMatchFilter implements MatchFilterCriterion {

    private static final int MAX_CHILD_COUNT = 128;

    private final int[] childMainStarts;
    private final int[] childMainEnds;

    public OverlappingChildrenMatchFilter() {
        childMainStarts = new int[MAX_CHILD_COUNT];
        childMainEnds = new int[MAX_CHILD_COUNT];
    }

    public String getExplanation(boolean isInverted) {
        return isInverted ? "were found to consist of distinct segments" : "were found to consist of overlapping segments";
    }

    public boolean isPositive(ScatteredLocalAlignment match) {
        // count #children
        final int childCount = match.getChildLocalAlignmentCount();

        // single child per definition don't have overlapping children
        if (childCount == 1) return false;

        // two children
        if (childCount == 2) {
            // easy method
            final BasicLocalAlignment child0 = match.getChildLocalAlignment(0);
            final BasicLocalAlignment child1 = match.getChildLocalAlignment(1);
            // Two ranges overlap when each ends after the other starts, e.g. [10,20] and [19,30]
            // overlap because 20>19 and 30>10; touching ends such as 20 and 20 do not overlap.
            return getBoundingMainEndPosition(child0) > getBoundingMainStartPosition(child1) &&
                    getBoundingMainEndPosition(child1) > getBoundingMainStartPosition(child0);
        }

        // more than 2 children
        if (childCount >= MAX_CHILD_COUNT) {
            // Counts of 128 and above are rejected because the buffers have 128 slots.
            throw new RuntimeException(String.format("Number of child-alignments (%d) exceeds maximum (%d)",
                    childCount, MAX_CHILD_COUNT));
        }

        // get boundary coordinates
        for (int c = 0; c < childCount; c++) {
            final BasicLocalAlignment bla = match.getChildLocalAlignment(c);
            childMainStarts[c] = getBoundingMainStartPosition(bla);
            childMainEnds[c] = getBoundingMainEndPosition(bla);
        }

        // sort on positions
        Arrays.sort(childMainStarts, 0, childCount);
        // Starts and ends are sorted independently, so index c no longer links a start to its own
        // end; the scan compares the two sorted sequences.
        Arrays.sort(childMainEnds, 0, childCount);

        // pair-sequence
        for (int c = 1; c < childCount; c++) {
            // match sequence = [c-1,c]
            if (childMainStarts[c - 1] > childMainEnds[c - 1] || childMainEnds[c - 1] > childMainStarts[c]) return true;
        }

        // Also reached with zero children, since both loops then do nothing.
        return false;
    }

    private final int getBoundingMainStartPosition(final BasicLocalAlignment bla) {
        final int startPosition = bla.getMainStartPosition();
        final int startOffset = bla.getMatchStartOffset();
        // A nonzero start offset moves the bound one position left, e.g. start 100 with offset 3
        // gives 99.
        return startOffset == 0 ? startPosition : startPosition - 1;
    }

    private final int getBoundingMainEndPosition(final BasicLocalAlignment bla) {
        final int endPosition = bla.getMainEndPosition();
        final int endOffset = bla.getMatchEndOffset();
        return endOffset == 0 ? endPosition : endPosition + 1;
    }
}
