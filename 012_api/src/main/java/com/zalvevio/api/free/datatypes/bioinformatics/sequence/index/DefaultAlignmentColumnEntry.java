/*
 * Holds one entry of an alignment column: the alignment position, the locator of the sequence it
 * belongs to, and the positions in that sequence's children. All three are fixed at construction
 * and returned as stored.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import java.util.Arrays;

public final class DefaultAlignmentColumnEntry implements AlignmentColumnEntry {
    
    private final int              alignmentPosition;
    private final SequenceLocator  locator;
    private final int[]            sequencePositions;

    
    public DefaultAlignmentColumnEntry(int alignmentPosition, SequenceLocator locator, int[] sequencePositions) {
        this.alignmentPosition = alignmentPosition;
        this.locator           = locator;
        // The array is kept as given, not copied, and getSequencePositions hands out this same
        // array, so any change to it by a caller shows through this entry.
        this.sequencePositions = sequencePositions;
    }
    
    @Override
    public int getAlignmentPosition() {
        return alignmentPosition;
    }

    @Override
    public int getSequencePositionCount() {
        return sequencePositions.length;
    }

    @Override
    public SequenceLocator getSequenceLocator() {
        return locator;
    }

    @Override
    public int getSequencePosition(int childIndex) {
        // childIndex must lie in 0 to getSequencePositionCount() - 1, otherwise the array access
        // throws ArrayIndexOutOfBoundsException.
        return sequencePositions[childIndex];
    }

    @Override
    public int[] getSequencePositions() {
        return sequencePositions;
    }

    @Override
    public String toString() {
        return "DefaultAlignmentColumnEntry["+alignmentPosition+", "+locator+", "+Arrays.toString(sequencePositions)+"]";
    }

}
