package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

/**
 * Interface for accepting position information.
 */
public interface PositionSink {

    /**
     * Initializes this position sink for a new position.
     * @param seqBegin the beginning of the row of reads (inclusive)
     * @param seqEnd the end of the row of reads (exclusive)
     * @param seqDepth the depth of the row.
     * @param seqReference the reference symbol for the row.
     */
    void init(int seqBegin, int seqEnd, int seqDepth, byte seqReference);

    /**
     * Passes along the given position information.
     * @param pi the position information.
     */
    void onPosition(PositionInfo pi);
}
