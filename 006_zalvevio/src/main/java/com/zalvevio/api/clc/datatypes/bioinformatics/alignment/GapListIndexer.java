/*
 * Maps alignment positions to sequence positions for a sequence described only by the alignment
 * positions of its gaps, with no backing sequence. Only this forward mapping is supported; the
 * reverse mapping, the sequence, the selection and the child bounds throw. The indexer reports
 * itself as linear with step 1, starting at 0, ending at alignmentLength, and covering every
 * position.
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
     * Returning itself is enough because its methods only read its two final fields.
     */
    public GapListIndexer getConcurrentInstance() {
        return this;
    }

    public BasicSequence getBasicSequence() {
        throw new UnsupportedOperationException();
    }

    
    /**
     * Counts the gaps before alignmentPos by binary search, which needs alignmentGaps sorted
     * ascending. Example with gaps {2, 5}: position 4 is not a gap and has two gaps before it,
     * giving 4 - 2 = 2. Position 5 is the gap at index 1, giving ~(5 - 1) = -5, the complement of
     * the next residue's sequence position 4. With no gaps, the mapping is the identity.
     */
    public int getSequencePosition(int alignmentPos) {
        if (alignmentGaps.length == 0)
            return alignmentPos;

        int insertionPoint = Arrays.binarySearch(alignmentGaps, alignmentPos);
        return insertionPoint < 0 ? alignmentPos - ~insertionPoint :
            ~(alignmentPos - insertionPoint);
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

    
    public int getAlignmentPosition(int sequencePosition, boolean isFirst) {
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

    
    public boolean isCovering(int alignmentPosition) {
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
