package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * This encapsulates a basic implementation of a transfer function. Subclasses only implement the transfer of a
 * single complex value; this class applies it to every value of an interleaved complex vector.
 */
abstract class
DSPTransferFunctionImpl implements DSPTransferFunction {

    @Override
    public double[] f(final double[] vec0, double[] vec1) {

        // Nothing is allocated: vec1 must be at least as long as vec0, and an odd trailing element
        // of vec0 is ignored.
        for (int z = 0; z < vec0.length / 2; z++) {
            f(vec0, 2 * z, vec1, 2 * z);
        }
        return vec1;
    }

}
