/*
 * Holds one cut position with its strand and converts to and from RestrictionHitValue for storage.
 * Equality and hashing use both position and strand, while ordering uses position alone.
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

    public RestrictionHit(int pos, boolean strand) {
        this.isOnPosStrand = strand;
        this.pos = pos;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RestrictionHit)) {
            return false;
        } else {
            RestrictionHit other = (RestrictionHit)obj;
            return this.pos == other.pos && this.isOnPosStrand == other.isOnPosStrand;
        }
    }

    @Override
    public int hashCode() {
        // Puts the strand in the low bit: position 5 gives 10 on the positive strand and 11 on the
        // negative.
        return (this.pos << 1) + (this.isOnPosStrand ? 0 : 1);
    }

    @Override
    public int compareTo(RestrictionHit other) {
        // Ignores the strand, so two hits at one position on opposite strands compare as 0 but are
        // not equal.
        if (other.pos == this.pos) {
            return 0;
        } else {
            return this.pos < other.pos ? -1 : 1;
        }
    }

    public boolean isOnPosStrand() {
        return this.isOnPosStrand;
    }

    public int getPos() {
        return this.pos;
    }

    @Override
    public String toString() {
        // A hit on the negative strand at 12 prints as "-12"; on the positive strand it prints as
        // "12".
        return (this.isOnPosStrand ? "" : "-") + this.pos;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        RestrictionHitValue rv = new RestrictionHitValue();
        rv.pos = this.pos;
        rv.isOnPosStrand = this.isOnPosStrand;
        return rv;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        RestrictionHitValue rv = (RestrictionHitValue)value;
        this.pos = rv.pos;
        this.isOnPosStrand = rv.isOnPosStrand;
    }
}
