/*
 * Converts alignment indexes to sequence positions for an ungapped-from-zero sequence, using a
 * list of gap indexes that must be sorted ascending for the binary search. Most other indexer
 * queries throw UnsupportedOperationException. The sequence is reported to span 0 to
 * alignmentLength with step 1 and to cover every position.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

public final class GapListIndexer implements BasicIndexer {

    private final int[] alignmentGaps;
    private final int alignmentLength;

    public GapListIndexer(int[] alignmentGaps, int alignmentLength) {
        this.alignmentGaps = alignmentGaps;
        this.alignmentLength = alignmentLength;
    }

    public boolean isCircular() {
        return false;
    }

    /**
     * Returns itself; no shown method changes its final fields.
     */
    public GapListIndexer getConcurrentInstance() {
        return this;
    }

    public BasicSequence getBasicSequence() {
        throw new UnsupportedOperationException();
    }

    public int getSequencePosition(int alignmentIndex) {

        if (alignmentGaps.length == 0)  return alignmentIndex;

        // For a non-gap index, ~a is the insertion point, which equals the number of gaps before
        // it. With gaps {2,5}, index 4 has insertion point 1 and maps to 3. Gap index 5 is found
        // at a=1 and returns ~4, the bitwise complement of the next residue's position. This makes
        // every gap result negative.
        final int a = Arrays.binarySearch(alignmentGaps, alignmentIndex);
        if (a >= 0)  return ~(alignmentIndex - a);
        else return alignmentIndex - ~a;

    }

    public int getChildStart() {
        throw new UnsupportedOperationException();
    }

    public int getChildEnd() {
        throw new UnsupportedOperationException();
    }

    public boolean knowsAlignmentPositions() {
        return false;
    }

    public int getAlignmentPosition(int sequencePosition, boolean upstreamOriented) {
        throw new UnsupportedOperationException();
    }

    public int getLength() {
        return alignmentLength;
    }

    public int getSequenceStart() {
        return 0;
    }

    public int getSequenceEnd() {
        return alignmentLength;
    }

    public boolean isCovering(int position) {
        return true;
    }

    public Region getSelection() {
        throw new UnsupportedOperationException();
    }

    public Sequence getSequence() {
        throw new UnsupportedOperationException();
    }

    public int getStep() {
        return 1;
    }
}
