package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;

/**
 * This interface represents a "node" in the Variant Iterator Tree.
 */
public interface VariantIteratorNode {

    /**
     * Get the depth of this node.
     * @return the depth.
     */
    int getDepth();

    /**
     * Checks whether this node is an internal node or a leaf.
     * @return whether this node is a leaf.
     */
    boolean isLeaf();

    /**
     * Sets the depth of the node.
     * @param depth the depth
     */
    void setDepth(int depth);

    /**
     * Gets the PositionCursor for this node.
     * @return the PositionCursor for this node.
     */
    PositionCursor getState();

    /**
     * This resets this node to the initial state over position position
     * and has depth depth
     * @param position The reference position to restart from
     * @param depth the depth to reset this to
     * @param single whether to check all alleles at the position
     */
    void reset(int position,
                int depth,
                boolean single);

    /**
     * Gets the set of IteratorResults for the work the cursor has done.
     * @return the IteratorResult set.
     */
    IteratorResult getResult();

    /**
     * Gets the parent of this node.
     * @return the parent
     */
    VariantIteratorNode getParent();

}
