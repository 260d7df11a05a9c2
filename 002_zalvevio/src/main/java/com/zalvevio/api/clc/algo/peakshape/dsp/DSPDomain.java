package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * A data type dictating which domain a DSPChunk has data in.
 */
public enum DSPDomain {
    /**
     * These are the two domains that DSPDataType assigns to its types.
     */
    TIME, FREQUENCY
}
