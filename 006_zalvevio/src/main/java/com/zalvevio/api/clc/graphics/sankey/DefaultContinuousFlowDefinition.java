/*
 * Immutable value for a flow that passes through one element on each stack from a start stack to
 * an end stack, in either direction, with the element for each stack kept in an array.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.Arrays;
import java.util.Objects;

public class DefaultContinuousFlowDefinition implements ContinuousFlowDefinition, ContinuousFlowDefinition.EqualityKey {

    private final int startStackIndex;
    private final int endStackIndex;
    private final int[] elementIndices;
    private final int elementIndicesOffset;

    public DefaultContinuousFlowDefinition(int startStackIndex, int endStackIndex, int[] elementIndices) {
        this.startStackIndex = startStackIndex;
        this.endStackIndex = endStackIndex;
        this.elementIndices = elementIndices;
        // The array is indexed from the lower of the two stack indices, so a flow from stack 4
        // back to stack 2 takes three indices, with slot 0 for stack 2.
        this.elementIndicesOffset = Math.min(startStackIndex, endStackIndex);
        int expectedLength = Math.abs(endStackIndex-startStackIndex) + 1;
        if (elementIndices.length != expectedLength) {
            throw new IllegalArgumentException("Expected " + expectedLength +" element indices, got " + elementIndices.length + "; starting at stack " + startStackIndex + ", ending at " + endStackIndex);
        }
    }

    @Override
    public int getStartStackIndex() {
        return startStackIndex;
    }

    @Override
    public int getEndStackIndex() {
        return endStackIndex;
    }

    /**
     * Maps the stack to its slot by subtracting the lower stack index: for stacks 2 to 4, stack 3
     * reads slot 1.
     */
    @Override
    public int getElementIndex(int stackIndex) throws IllegalArgumentException {
        return elementIndices[stackIndex - elementIndicesOffset];
    }

    @Override
    public ContinuousFlowDefinition.EqualityKey getEqualityKey() {
        return this;
    }

    /**
     * Hashes the array contents rather than its identity, matching equals, which compares the
     * arrays element by element.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                startStackIndex,
                endStackIndex,
                Arrays.hashCode(elementIndices)
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DefaultContinuousFlowDefinition) {
            DefaultContinuousFlowDefinition that = (DefaultContinuousFlowDefinition)obj;
            return (
                    this.startStackIndex == that.startStackIndex
                    && this.endStackIndex == that.endStackIndex
                    && Arrays.equals(this.elementIndices, that.elementIndices)
                    );
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints only the element indices, not the stack range.
        return Arrays.toString(elementIndices);
    }
}
