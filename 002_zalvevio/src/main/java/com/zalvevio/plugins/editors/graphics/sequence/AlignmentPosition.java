/*
 * Value object naming one position within a child sequence part, with a strand that defaults to
 * Region.STRAND_UNDEFINED. Equality and hashing combine all three fields, so instances can serve
 * as map keys.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class AlignmentPosition {

    private final SequencePart sequencePart;
    public final int position;
    public final Region.Strand strand;


    public AlignmentPosition(final SequencePart sequencePart, final int position) {
        this(sequencePart, position, Region.STRAND_UNDEFINED);
    }

    public AlignmentPosition(final SequencePart sequencePart, final int position, final Region.Strand strand) {
        this.sequencePart = sequencePart;
        // Parts that are not children are rejected with IllegalArgumentException; a null part
        // fails here with NullPointerException.
        if(!sequencePart.isChild()) {
            throw new IllegalArgumentException("Cannot create AlignmentPosition for compund match");
        }
        this.position = position;
        this.strand = strand;
    }


    public SequencePart getSequencePart() {
        return sequencePart;
    }

    public SequenceLocator getLocator() {
        return sequencePart.locator();
    }

    /**
     * Delegates to the part, which is always a child because the constructor rejects any other.
     */
    public int getChildIndex() {
        return sequencePart.childIndex();
    }

    @Override
    public String toString() {
        return "AlignmentPosition["+sequencePart+"/"+position+"/"+strand+"]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AlignmentPosition)) return false;

        final AlignmentPosition other = (AlignmentPosition) o;
        // Strands are compared by identity while the parts are compared with equals.
        return sequencePart.equals(other.sequencePart) && position==other.position && strand==other.strand;
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + sequencePart.hashCode();
        result = 31 * result + position;
        // A null strand passed to the three-argument constructor makes this throw
        // NullPointerException.
        result = 31 * result + strand.hashCode();
        return result;
    }
}
