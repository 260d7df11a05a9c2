package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;

/**
 * Collection of common utility methods to create filters used for various purposes in signal processing.
 * <p/>
 * This class in itself is not a signal processing class, but it uses DSPChunk to send its results.
 */
public class DSPCommonFilters {

    private DSPCommonFilters() {
    }

    /**
     * Returns a Dirac impulse placed at the given position
     *
     * @param bitSize The size of the required filter
     * @param pos     The position of the Dirac impulse
     * @return A filter kernel for use in a convolution operation.
     */
    public final static DSPChunk getPulse(int bitSize, int pos) {

        // bitSize is the array length, and pos must lie in [0, bitSize).
        double[] res = new double[bitSize];

        res[pos] = 1.D;

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }


    /**
     * An unscaled sine wave with the given number of periods over the length
     */
    public final static DSPChunk getSineWave(int length, double waveLength) {

        // With K*z/length the wave completes waveLength periods over the array; e.g. length 100
        // and waveLength 2 give one period every 50 samples.
        final double K = Math.PI * 2 * waveLength;
        double[] res = new double[length];
        for (int z = 0; z < res.length; z++) {
            res[z] = Math.sin(K * z / length);
        }

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

    /**
     * An unscaled cosine wave with the given number of periods over the length
     */
    public final static DSPChunk getCosineWave(int length, double waveLength) {

        final double K = Math.PI * 2 * waveLength;
        double[] res = new double[length];
        for (int z = 0; z < res.length; z++) {
            res[z] = Math.cos(K * z / length);
        }

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);

    }

    /**
     * Returns a Gaussian filter kernel
     *
     * @param chunkSize The size of the required filter
     * @param scale     The scale of the filter in basepairs
     * @return A filter kernel for use in a convolution operation.
     */

    public final static DSPChunk getGaussianFilter(int chunkSize, double scale) {


        double[] res = new double[chunkSize];

        // K is the peak of the normal density, 1/(sqrt(2*pi)*scale), and L is the exponent factor
        // -1/(2*scale^2). The weights are not rescaled to sum to one.
        final double K = 1.D / Math.sqrt(2.D * Math.PI) / scale;
        final double L = -1. / (2 * scale * scale);

        res[0] = K;
        // The kernel is stored circularly around index 0: indexes z and length-z both hold lag z,
        // so the convolution does not shift the data. E.g. with chunkSize 8, res[1] equals res[7].
        for (int z = 1; z <= res.length / 2; z++) {
            res[z] = K * Math.exp(L * z * z);
            res[res.length - z] = res[z];
        }

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);

    }

    /**
     * Returns a moving average filter kernel
     *
     * @param chunkSize The size of the required filter
     * @param scale     The scale of the filter in basepairs (must be an odd number)
     * @return A filter kernel for use in a convolution operation.
     */
    public final static DSPChunk getMeanFilter(int chunkSize, int scale) {
        // An odd scale gives the symmetric window -scale/2..scale/2; e.g. scale 5 spans -2..2 with
        // five weights of 0.2.
        if ((scale & 1) != 1) {
            throw new IllegalArgumentException();
        }

        return getMeanFilter(chunkSize, -(scale / 2), (scale / 2));

    }

    /**
     * A moving average over the inclusive offsets start..stop, laid out circularly in a chunk of
     * chunkSize.
     */
    public final static DSPChunk getMeanFilter(int chunkSize, int start, int stop) {


        double[] res = new double[chunkSize];
        // Negative offsets wrap to the end of the chunk; e.g. start -2 with chunkSize 8 becomes 6.
        int fsta = ModulusTools.nonNegativeMod(start, chunkSize);
        int fsto = ModulusTools.nonNegativeMod(stop, chunkSize);
        if (fsta <= fsto) {
            final double K = 1. / (fsto - fsta + 1);

            for (int z = fsta; z <= fsto; z++) {
                res[z] = K;
            }
        } else {
            // In the wrapped case the window covers fsta..end and 0..fsto; e.g. fsta 6, fsto 2 and
            // chunkSize 8 give 5 positions of 0.2.
            final double K = 1. / (chunkSize - fsta + (fsto + 1));

            for (int z = fsta; z < chunkSize; z++) {
                res[z] = K;
            }

            for (int z = 0; z <= fsto; z++) {
                res[z] = K;
            }

        }


        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);

    }

}
