/*
 * Pairs a DoubleInt of mapped coordinates with a nullable breakpoint position as a serializable
 * value. Its equality, hash and text form all derive from exactly these two public fields. Both
 * fields stay mutable, so changing either one after the object is stored in a hash-based
 * collection changes its hash code.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.io.Serializable;

public final class AlignmentCoordinates implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public DoubleInt mappedCoordinates;
    public Integer breakpointPosition;
    
    public AlignmentCoordinates(DoubleInt mappedCoordinates, Integer breakpointPosition) {
        this.mappedCoordinates = mappedCoordinates;
        this.breakpointPosition = breakpointPosition;
    }

    /**
     * Two instances are equal only when they are the same class and each field is either null on
     * both sides or equal by its own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlignmentCoordinates other = (AlignmentCoordinates) obj;
        if (mappedCoordinates == null) {
            if (other.mappedCoordinates != null)
                return false;
        } else if (!mappedCoordinates.equals(other.mappedCoordinates))
            return false;
        if (breakpointPosition == null) {
            if (other.breakpointPosition != null)
                return false;
        } else if (!breakpointPosition.equals(other.breakpointPosition))
            return false;
        return true;
    }

    /**
     * A null field contributes 0, so null coordinates with breakpoint 5 give 31 * 0 + 5 = 5.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = (mappedCoordinates == null) ? 0 : mappedCoordinates.hashCode();
        result = prime * result + ((breakpointPosition == null) ? 0 : breakpointPosition.hashCode());
        return result;
    }

    /**
     * Renders as "[coordinates, breakpoint]" and prints "null" for a missing field.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(mappedCoordinates);
        builder.append(", ");
        builder.append(breakpointPosition);
        builder.append("]");
        return builder.toString();
    }
}
