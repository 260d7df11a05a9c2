package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * A transfer function applied to interleaved complex values, expressed on the form H(j*omega).
 */
interface DSPTransferFunction
{

    /**
     * Reads one complex value at vec0[off0], vec0[off0+1] and writes the response to vec1[off1],
     * vec1[off1+1].
     */
    public void f(final double[] vec0, int off0, double[] vec1, int off1);

    /**
     * Applies the transfer function to every complex pair of vec0 and returns vec1.
     */
    public double[] f(final double[] vec0, double[] vec1);

}
