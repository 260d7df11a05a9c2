/*
 * Immutable fragment of a circular sequence: a type plus a CircularRange built from an offset and
 * a size. At construction the range is split into linear pieces, two distinct ones when the range
 * wraps and otherwise a single piece returned by both first and last. Ordering follows the range
 * alone, while equality and hash use type and range.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * A fragment on a circular sequence.
 */
public final class CircularFragment implements Comparable<CircularFragment> {

    private final FragmentType type;
    private final CircularRange range;
    private final LinearFragment first;
    private final LinearFragment last;

    public CircularFragment( FragmentType type, int offset, int size, int sequenceLength ) {
        // Rejected up front because equals and hashCode dereference type.
        if ( type == null ) throw new NullPointerException();
        this.type = type;
        range = CircularRange.fromOffsetAndSize(offset, size, sequenceLength);
        // When the range wraps, first runs from its start to the upper bound and last from the
        // lower bound to its end, so the two pieces together cover the fragment.
        if ( range.isWrapped() ) {
            first = new LinearFragment(type, range.start(), range.upperBound(), this);
            last = new LinearFragment(type, range.lowerBound(), range.end(), this);
        }
        else {
            first = new LinearFragment(type, range.start(), range.end(), this);
            // For an unwrapped range, first and last are the same object.
            last = first;
        }
    }

    public FragmentType getType() {
        return type;
    }

    public CircularRange range() {
        return range;
    }

    public boolean isWrapped() {
        return range.isWrapped();
    }

    public Region asRegion( Region.Strand strand ) {
        return new Region(range, strand);
    }

    public LinearFragment first() {
        return first;
    }

    public LinearFragment last() {
        return last;
    }

    @Override
    public int compareTo( CircularFragment other ) {
        // Fragments with equal ranges but different types compare as 0 here, even though equals
        // returns false for them.
        return range.compareTo(other.range);
    }

    @Override
    public boolean equals( Object obj ) {
        if ( obj == this ) return true;
        if ( ! (obj instanceof CircularFragment) ) return false;
        CircularFragment other = (CircularFragment) obj;
        // The linear pieces are not compared because they follow from type and range.
        return type == other.type && range.equals(other.range);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + type.hashCode();
        result = 31 * result + range.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CircularFragment[" + type + ", " + range + "]";
    }

}
