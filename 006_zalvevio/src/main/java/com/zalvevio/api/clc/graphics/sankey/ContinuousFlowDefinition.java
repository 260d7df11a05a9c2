/*
 * Describes a continuous flow as a path of element indices between a start stack and an end stack.
 * The start may lie on either side of the end, and the path can be compared as a key.
 */
package com.zalvevio.api.clc.graphics.sankey;

public interface ContinuousFlowDefinition {
    /**
     * May be different from {@link #getLeftStackIndex()} if the flow is 
     * for the other direction.
     */
    int getStartStackIndex();
    int getEndStackIndex();
    
    int getElementIndex(int pathIndex) 
        throws IndexOutOfBoundsException, ArrayIndexOutOfBoundsException
    ;

    /**
     * Left and right are the smaller and larger of start and end, whatever the direction.
     */
    default int getLeftStackIndex() {
        return Math.min(getStartStackIndex(), getEndStackIndex()); 
    }
    default int getRightStackIndex() {
        return Math.max(getStartStackIndex(), getEndStackIndex()); 
    }
    
    interface EqualityKey {
        @Override
        public int hashCode();
        @Override
        public boolean equals(Object other);
    }
    
    EqualityKey getEqualityKey();
}
