package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;

/**
 * This interface represents a "cursor" over a genomic column of reads.
 */
public interface PositionCursor extends PositionHandler {

    /**
     * Gets the alleleIndex
     * @return the alleleIndex
     */
    int getAlleleIndex();

    /**
     * Gets whether this node is finished.
     * @return whether this node is finished.
     */
    boolean isTerminal();
}
