/*
 * Immutable value naming a flow from one element of a left stack to one element of a right stack,
 * identified only by these four indices.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.Objects;

public class DefaultAdjacentFlowDefinition implements AdjacentFlowDefinition, AdjacentFlowDefinition.EqualityKey {

    private final int leftStackIndex;
    private final int leftElementIndex;
    private final int rightStackIndex;
    private final int rightElementIndex;

    public DefaultAdjacentFlowDefinition(int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex) {
        this.leftStackIndex = leftStackIndex;
        this.leftElementIndex = leftElementIndex;
        this.rightStackIndex = rightStackIndex;
        this.rightElementIndex = rightElementIndex;
    }

    @Override
    public int getLeftStackIndex() {
        return leftStackIndex;
    }

    @Override
    public int getLeftElementIndex() {
        return leftElementIndex;
    }

    @Override
    public int getRightStackIndex() {
        return rightStackIndex;
    }

    @Override
    public int getRightElementIndex() {
        return rightElementIndex;
    }

    /**
     * Returns the object itself, since its equals and hashCode already compare exactly the four
     * indices.
     */
    @Override
    public EqualityKey getEqualityKey() {
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftStackIndex, leftElementIndex, rightStackIndex, rightElementIndex);
    }

    /**
     * Equal only to another DefaultAdjacentFlowDefinition with the same four indices; a different
     * AdjacentFlowDefinition type with identical indices is not equal. hashCode hashes the same
     * four fields, so it agrees with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DefaultAdjacentFlowDefinition) {
            DefaultAdjacentFlowDefinition that = (DefaultAdjacentFlowDefinition) obj;
            return (
                    this.leftStackIndex == that.leftStackIndex
                    && this.leftElementIndex == that.leftElementIndex
                    && this.rightStackIndex == that.rightStackIndex
                    && this.rightElementIndex == that.rightElementIndex
            );
        } else {
            return false;
        }
    }

    /**
     * Left stack 0, element 2 to right stack 1, element 5 reads "From 2 at 0 to 5 at 1".
     */
    @Override
    public String toString() {
        return "From " + leftElementIndex + " at " + leftStackIndex + " to " + rightElementIndex + " at " + rightStackIndex;
    }
}
