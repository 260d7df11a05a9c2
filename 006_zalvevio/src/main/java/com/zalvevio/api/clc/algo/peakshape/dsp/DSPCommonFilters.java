package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;

/**
 * Collection of common digital filters used by the DSPChunk class.
 */

public class DSPCommonFilters {

    /**
     * Static helpers only.
     */
    private DSPCommonFilters() {
        // Creation not allowed
    }

    /**
     * Creates a pulse of a given size n at position d with height 1.0. The output is
     * real and of length n.
     */
    public final static DSPChunk getPulse(int n, int d) {
        // d must lie in [0, n), or the array write throws ArrayIndexOutOfBoundsException.
        double[] r = new double[n];
        r[d] = 1;
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, r);
    }

    /**
     * Creates a sine wave of amplitude one with the given number of periods
     * over n samples,
     * $y(t) = \sin(2*\pi*frequency*\frac{t}{n})$
     *
     * @param n         The length - essentially the sampling frequeuncy
     * @param frequency The frequency
     * @return The wave sampled
     * @see #getCosineWave(int, double)
     */
    public final static DSPChunk getSineWave(int n, double frequency) {
        // frequency counts periods per n samples. For n = 8 and frequency 1, r[2] = sin(pi/2) = 1.
        final double freq = 2 * Math.PI * frequency;
        double[] r = new double[n];
        for (int i = 0; i < r.length; i++) {
            r[i] = Math.sin((freq * i) / n);
        }
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, r);
    }

    /**
     * Creates a cosine wave of amplitude one with the given number of periods
     * over n samples,
     * $y(t) = \cos(2*\pi*frequency*\frac{t}{n})$
     *
     * @param n         the length of the output
     * @param frequency
     * @return
     * @see #getSineWave(int, double)
     */
    public final static DSPChunk getCosineWave(int n, double frequency) {
        final double freq = 2 * Math.PI * frequency;
        double[] r = new double[n];
        for (int i = 0; i < r.length; i++) {
            // Same scaling as the sine. For n = 8 and frequency 2, r[1] = cos(pi/2) = 0.
            r[i] = Math.cos((freq * i) / n);
        }
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, r);
    }

    /**
     * Creates a zero-phase frequency filter.
     * This is the frequency response of a plain
     * gaussian filter.
     *
     * @param n   The size of the filter
     * @param std The standard deviation of the gaussian
     * @return The frequency response of the gaussian
     * @see #getMeanFilter(int, int) 
     */
    public final static DSPChunk getGaussianFilter(int n, double std) {
        // Compute for the upper part. Zero frequency is handled separately
        final double[] ff = new double[n];
        // c1 is the peak of a normal density with this std, and c2 is the factor on i^2 in the
        // exponent.
        final double c1 = 1. / Math.sqrt(2 * Math.PI) / std;
        final double c2 = -1d / (2 * std * std);
        ff[0] = c1;
        // Slot n-i mirrors slot i, so the filter is real and even, which makes it zero-phase. For
        // an even n, slot n/2 is written twice with the same value. For n = 8 and std 1, ff[1] =
        // ff[7] = c1 * e^-0.5.
        for (int i = 1; i <= n / 2; i++) {
            ff[i] = c1 * Math.exp(c2 * i * i);
            ff[n - i] = ff[i];
        }
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, ff);
    }

    /**
     * Creates the filter for a mean filter with window size windowSize.
     * <p/>
     * Note that the function computes the average of all values inside this
     * window. This can be thought of obtaining the lowpass filter in frequency
     * domain by simply averaging all components.
     *
     * @param n          The frequency domain size of the filter
     * @param windowSize The size of the window.
     * @throws IllegalArgumentException the window size must be odd
     * @see #getMeanFilter(int, int, int) 
     */
    public final static DSPChunk getMeanFilter(int n, int windowSize) {
        // Only odd sizes are accepted, so the window is symmetric about 0. windowSize 5 gives
        // radius 2, covering -2..2.
        if ((windowSize & 1) != 1) {
            throw new IllegalArgumentException();
        }
        final int radius = windowSize / 2;
        return getMeanFilter(n, -radius, radius);
    }

    /**
     * Creates the filter that represents the mean calculation of a window
     * given by the parameters.
     * <p/>
     * Note as the window {@code (from, from + 1, ..., 0, 1, ..., to)}
     * wraps around at index zero. This also means that the range of the
     * filter can exactly be filled with ones which means that
     * {@code from=-to}.
     *
     * @param n    The size
     * @param from the lower value of the range. This value is <i>inclusive</i>
     * @param to   the upper value of the range. This value is <i>inclusive</i>
     * @return The mean filter
     * @see #getGaussianFilter(int, double)
     */
    public final static DSPChunk getMeanFilter(int n, int from, int to) {
        final double[] ff = new double[n];
        // Negative ends wrap to the top of the array. For n = 8, -2..2 becomes from = 6 and to =
        // 2.
        from = ModulusTools.nonNegativeMod(from, n);
        to = ModulusTools.nonNegativeMod(to, n);
        if (from <= to) {
            double v = 1. / (to - from + 1d);
            for (int i = from; i <= to; i++) {
                ff[i] = v;
            }
        } else {
            // Wrapped range. For n = 8, from = 6 and to = 2, v = 1/5 is set at indices 6, 7, 0, 1
            // and 2.
            double v = 1. / (n - from + to + 1d);
            for (int i = from; i < n; i++) {
                ff[i] = v;
            }
            for (int i = 0; i <= to; i++) {
                ff[i] = v;
            }
        }
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, ff);
    }
}
