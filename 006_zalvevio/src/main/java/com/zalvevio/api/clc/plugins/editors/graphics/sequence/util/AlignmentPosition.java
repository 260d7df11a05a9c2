/*
 * Identifies a position within one child sequence part, with an optional strand, and serves as a
 * value key. Equality and hash code combine the part, the position and the strand.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class AlignmentPosition {
    private final SequencePart sequencePart;
    public final int position;
    public final Region.Strand strand;

    /**
     * Defaults the strand to Region.STRAND_UNDEFINED.
     */
    public AlignmentPosition(SequencePart sequencePart, int position) {
        this(sequencePart, position, Region.STRAND_UNDEFINED);
    }

    public AlignmentPosition(SequencePart sequencePart, int position, Region.Strand strand) {
        this.sequencePart = sequencePart;
        // Only child parts are accepted; a compound part makes the constructor throw
        // IllegalArgumentException.
        if (! sequencePart.isChild()) {
            throw new IllegalArgumentException("Cannot create AlignmentPosition for compund match");
        }
        this.position = position;
        this.strand = strand;
    }

    public SequencePart part() {
        return sequencePart;
    }

    public SequenceLocator locator() {
        return sequencePart.locator();
    }

    public int childIndex() {
        return sequencePart.childIndex();
    }

    @Override
    public String toString() {
        return "AlignmentPosition[" + sequencePart + "/" + position + "/" + strand + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (! (o instanceof AlignmentPosition)) {
            return false;
        }
        AlignmentPosition other = (AlignmentPosition) o;
        // Strands are compared by reference, not with equals.
        return sequencePart.equals(other.sequencePart) &&
                position == other.position &&
                strand == other.strand;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual 31 multiplier, so
        // equal positions hash alike.
        int result = 19;
        result = 31 * result + sequencePart.hashCode();
        result = 31 * result + position;
        result = 31 * result + strand.hashCode();
        return result;
    }
}
