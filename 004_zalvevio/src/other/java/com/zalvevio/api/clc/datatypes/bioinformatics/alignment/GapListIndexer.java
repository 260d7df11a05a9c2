package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

/**
 * A simple implementation of a BasicIndexer which has a list of all gap positions and a putative length.
 */
public final class GapListIndexer implements BasicIndexer{
    
    /**
     * Positions must be sorted ascending with no duplicates for the binary search. The array is
     * kept as passed, not copied.
     */
    private final int[] alignmentGaps;
    private final int alignmentLength;
    
    /**
     * 
     * @param alignmentGaps list of gap positions
     * @param alignmentLength putative length
     */
    public GapListIndexer(int[] alignmentGaps, int alignmentLength) {
        this.alignmentGaps = alignmentGaps;
        this.alignmentLength = alignmentLength;
    }
    
    /** @return false */
    public boolean isCircular() {
        return false;
    }
    
    /** @return this */
    public GapListIndexer getConcurrentInstance() {
        return this;
    }
    
    /** @throws UnsupportedOperationException */
    public BasicSequence getBasicSequence() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @return the number of residues before the position, or its bitwise complement if the position is a gap
     */
    public int getSequencePosition(int pos) {
        // An empty gap list means every position is a residue. The search would give the same
        // result; this skips it.
        if(alignmentGaps.length==0) {
            return pos;
        }
        int result = Arrays.binarySearch(alignmentGaps, pos);
        if(result < 0) {
            // ~result is the number of gaps before pos. Example: gaps {2,3}, pos 5 gives 5-2 = 3.
            return pos-~result;
        } else {
            // result is the number of gaps before this gap. Example: gaps {2,3}, pos 3 gives
            // ~(3-1) = ~2.
            return ~(pos-result);
        }
    }
    
    /** @throws UnsupportedOperationException */
    public int getChildStart() {
        throw new UnsupportedOperationException();
    }
    
    /** @throws UnsupportedOperationException */
    public int getChildEnd() {
        throw new UnsupportedOperationException();
    }
    
    /** @return false */
    public boolean knowsAlignmentPositions() {
        return false;
    }
    
    /** @throws UnsupportedOperationException */
    public int getAlignmentPosition(int pos, boolean flag) {
        throw new UnsupportedOperationException();
    }
    
    /** @return the alignment length */
    public int getLength() {
        return alignmentLength;
    }
    
    /** @return 0 */
    public int getSequenceStart() {
        return 0;
    }
    
    /** @return the alignment length */
    public int getSequenceEnd() {
        return alignmentLength;
    }
    
    /** @return true */
    public boolean isCovering(int pos) {
        return true;
    }
    
    /** @throws  UnsupportedOperationException */
    public Region getSelection() {
        throw new UnsupportedOperationException();
    }
    
    /** @throws UnsupportedOperationException */
    public Sequence getSequence() {
        throw new UnsupportedOperationException();
    }
    
    /** @return 1 */
    public int getStep() {
        return 1;
    }
}
