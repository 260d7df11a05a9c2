package com.zalvevio.api.clc.graphics.sankey;

/**
 * A continuous segment of the flow between two stacks.
 */
public interface ContinuousFlowSegmentDefinition {

    /**
     * Get the first stack index of the flow.
     * @return the index
     */
    public int getStartStackIndex();

    /**
     * Get the index of the first element of the flow.
     * @return the index
     */
    public int getStartElementIndex();

    /**
     * Get the left of the two stacks whose elements the segment connects.
     * @return the left stack index
     */
    public int getLeftStackIndex();

    /**
     * Get the left of the two elements the segment connects.
     * @return the left element index
     */
    public int getLeftElementIndex();

    /**
     * Get the right of the two stacks whose elements the segment connects.
     * @return the right stack index
     */
    public int getRightStackIndex();

    /**
     * Get the right of the two elements the segment connects.
     * @return the right element index
     */
    public int getRightElementIndex();

}
