package com.zalvevio.base.algo;

/**
 * The flow flag that DnaConversionAlgo reads before it converts a sequence. Nothing sets it, so
 * it stays 0 and each sequence takes the path its length gives.
 */
final class FlowControl {

    static int flowFlag;

    private FlowControl() {
    }
}
