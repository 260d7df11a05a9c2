/*
 * Represents one cut site as a position and a strand flag, ordered by position so that hit lists
 * can be sorted. The fields are set only by the constructor and by restoreState, which reads back
 * a RestrictionHitValue built by writeReplace.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionHitValue;

import java.io.ObjectStreamException;

/**
 * Instances of this class are supposed to be immutable.
 */
public final class RestrictionHit implements Replaceable,
        Comparable<RestrictionHit> {

    private int pos;
    private boolean isOnPosStrand;

    public RestrictionHit() {
    }

    public RestrictionHit(int pos, boolean isOnPosStrand) {
        this.isOnPosStrand = isOnPosStrand;
        this.pos = pos;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RestrictionHit)) {
            return false;
        }

        RestrictionHit s = (RestrictionHit) o;
        return this.pos == s.pos && this.isOnPosStrand == s.isOnPosStrand;
    }

    @Override
    public int hashCode() {
        // Doubles the position and adds 1 for the minus strand, so position 5 hashes to 10 on the
        // plus strand and to 11 on the minus strand. Hits that are equal therefore always hash
        // alike.
        return (this.pos << 1) + (isOnPosStrand ? 0 : 1);
    }

    /**
     * As a result, (5, plus) and (5, minus) compare as 0 even though equals returns false for
     * them.
     */
    public int compareTo(RestrictionHit other) {
        // ordered by position only; the strand is ignored
        if (other.pos == this.pos) {
            return 0;
        } else if (this.pos < other.pos) {
            return (-1);
        }

        return 1;
    }

    public boolean isOnPosStrand() {
        return this.isOnPosStrand;
    }

    public int getPos() {
        return this.pos;
    }

    @Override
    public String toString() {
        // Minus-strand hits get a leading hyphen, so position 12 prints as "12" on the plus strand
        // and as "-12" on the minus strand.
        return (this.isOnPosStrand ? "" : "-") + pos;
    }

    public Object writeReplace() throws ObjectStreamException {
        RestrictionHitValue replacement = new RestrictionHitValue();
        replacement.pos = this.pos;
        replacement.isOnPosStrand = this.isOnPosStrand;
        return replacement;
    }

    public void restoreState(Object replacement) throws ObjectStreamException {
        RestrictionHitValue value = (RestrictionHitValue) replacement;
        this.pos = value.pos;
        this.isOnPosStrand = value.isOnPosStrand;
    }
}
