/*
 * Pairs a forward and a backward AlignmentPosition. Equality and hash code use both, so both
 * fields must be non-null when an instance is compared or hashed.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

public final class ForwardBackwardPosition {
    /**
     * The fields are public and mutable; changing them after the object is used as a hash key
     * breaks lookups.
     */
    public AlignmentPosition forwardPos;
    public AlignmentPosition backwardPos;

    public ForwardBackwardPosition(AlignmentPosition forwardPos, AlignmentPosition backwardPos) {
        this.forwardPos = forwardPos;
        this.backwardPos = backwardPos;
    }

    @Override
    public String toString() {
        return forwardPos + " : " + backwardPos;
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31*result + forwardPos.hashCode();
        result = 31*result + backwardPos.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        if(!(o instanceof ForwardBackwardPosition)) {
            return false;
        }
        ForwardBackwardPosition ap = (ForwardBackwardPosition) o;
        return ap.forwardPos.equals(forwardPos) && ap.backwardPos.equals(backwardPos);
    }
}
