/*
 * A cut position on a sequence together with the strand it was found on. Equality and hashing use
 * both position and strand, but compareTo uses position alone. So plus and minus hits at the same
 * position compare as 0 while staying unequal. Serialization swaps the object for a
 * RestrictionHitValue, and restoreState copies both fields back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionHitValue;

import java.io.ObjectStreamException;

public final class RestrictionHit implements Replaceable, Comparable<RestrictionHit> {
    private int pos;
    private boolean isOnPosStrand;

    public RestrictionHit() {
    }

    public RestrictionHit(int pos, boolean isOnPosStrand){
        this.isOnPosStrand = isOnPosStrand;
        this.pos = pos;
    }


    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof RestrictionHit))
            return false;

        RestrictionHit other = (RestrictionHit)obj;
        return pos == other.pos && isOnPosStrand == other.isOnPosStrand;
    }

    public int hashCode() {
        // Packs the strand into the low bit: position 7 hashes to 14 on the plus strand and 15 on
        // the minus strand.
        return (pos << 1) + (isOnPosStrand?0:1);
    }

    public int compareTo(RestrictionHit o) {
        if( o.pos == pos )
            return 0;
        else if( pos < o.pos )
            return -1;
        else
            return 1;
    }
    public boolean isOnPosStrand() {
        return isOnPosStrand;
    }

    public int getPos() {
        return pos;
    }

    public String toString() {
        // Minus-strand hits print with a leading dash, e.g. "-42"; plus-strand hits print as the
        // bare number.
        return (isOnPosStrand?"":"-") + pos;
    }

    public Object writeReplace() throws ObjectStreamException {
        RestrictionHitValue v = new RestrictionHitValue();
        v.pos = pos;
        v.isOnPosStrand = isOnPosStrand;
        return v;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        RestrictionHitValue v = (RestrictionHitValue)o;
        pos = v.pos;
        isOnPosStrand = v.isOnPosStrand;
    }
}
