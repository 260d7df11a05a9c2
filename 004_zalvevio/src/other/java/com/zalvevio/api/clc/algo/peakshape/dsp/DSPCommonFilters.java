/*
 * Builds real-vector chunks for test signals and filter kernels: an impulse, sampled sine and
 * cosine waves, and Gaussian and mean kernels. The kernels are laid out circularly, with offset 0
 * at index 0 and negative offsets wrapped to the end of the array.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;

/**
 * Commonly used DSP filters.<p>
 *
 * See also {@link DSPCommonFunctions} for functions, that build fairly complex filters, which
 * can be used for advanced transformations.
 *
 */
public class DSPCommonFilters {

    private DSPCommonFilters() {
        // prohibit instantiation
    }

    public static final DSPChunk getPulse(int size, int pos) {
        double res[] = new double[size];
        res[pos] = 1;
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

    public static final DSPChunk getSineWave(int size, double freq) {
        // angfreq = 2*Pi*freq
        final double angfreq = 2*Math.PI*freq;

        double res[] = new double[size];
        // freq counts whole cycles over size samples: size 8 and freq 1 give sin(2*pi*i/8), one
        // period across the chunk.
        for (int i = 0; i < res.length; i++)
            res[i] = Math.sin( (angfreq * i)/size );

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

    public static final DSPChunk getCosineWave(int size, double freq) {
        // angfreq = 2*Pi*freq
        final double angfreq = 2*Math.PI*freq;

        double res[] = new double[size];
        for (int i = 0; i < res.length; i++)
            res[i] = Math.cos( (angfreq * i)/size );

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

    public static final DSPChunk getGaussianFilter(int bandwidth, double sigma) {
        double res[] = new double[bandwidth];
        // norm is the peak of the normal density, so the weights are not rescaled to sum to 1.
        final double norm = 1/Math.sqrt(2*Math.PI)/sigma;
        final double exp = -1/(2*sigma*sigma);

        res[0] = norm;
        // Fills offsets 1 to bandwidth/2 and mirrors each to bandwidth-i; for bandwidth 8, index 4
        // is written twice with the same value.
        for (int i = 1; i <= bandwidth/2; i++) {
            res[i] = norm*Math.exp(exp*i*i);
            res[bandwidth-i] = res[i];
        }

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

    public static final DSPChunk getMeanFilter(int bandwidth, int width) {
        // width must be odd so the window is centred; width 3 becomes offsets -1 to +1.
        if ( (width & 1) != 1)
            throw new IllegalArgumentException();

        width = width/2;
        return getMeanFilter(bandwidth, -width, +width);
    }

    public static final DSPChunk getMeanFilter(int bandwidth, int start, int end) {
        double res[] = new double[bandwidth];
        start = ModulusTools.nonNegativeMod(start, bandwidth);
        end   = ModulusTools.nonNegativeMod(end, bandwidth);

        // normal, non-wrapping case
        if (start <= end) {
            double sum = 1.0/(end-start+1);
            for (int i = start; i <= end; i++)
                res[i] = sum;
        } else {

            // Wrapped case: with bandwidth 10, start -1 becomes 9 and end stays 1, so indices 9, 0
            // and 1 each get 1/3.
            double sum = 1.0/(bandwidth - start + (end+1));

            for (int i = start; i < bandwidth; i++)
                res[i] = sum;

            for (int i = 0; i <= end; i++)
                res[i] = sum;
        }
        
        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, res);
    }

}
