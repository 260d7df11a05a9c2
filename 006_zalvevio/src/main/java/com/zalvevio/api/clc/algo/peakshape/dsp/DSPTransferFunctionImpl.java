/*
 * Applies the single-point f to each complex pair of z, writing into w at matching offsets.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

abstract class DSPTransferFunctionImpl implements DSPTransferFunction {

    @Override
    public double[] f(double[] z, double[] w) {
        for (int i = 0; i < z.length/2; ++i) f(z, 2*i, w, 2*i);
        return w;
    }
}
