package com.zalvevio.api.clc.algo.peakshape.dsp;

import java.util.Arrays;

/**
 * Complex algebra helper class, for use on complex compressed vectors (vectors with real, imaginary pairs).<p>
 *
 * Vectors of odd length with real, imaginary compression adhere to the following symmetries (N = input vector size):
 * <code><pre>
 * a0 a1  a2   a3     ... a3   a2  a1  (real)
 * 0  b1  b2   b3     ... b3   b2  b1  (imaginary)
 *
 * a0 a1  a2  a3      ... aN-1  (real)
 * 0  b1  b2  b3      ... bN-1  (imaginary)
 * </pre></code>
 *
 * if N is even, then:
 * <code><pre>
 * a0 a1  a2   a3     ... aN/2 a3   a2  a1  (real)
 * 0  b1  b2   b3     ... 0    b3   b2  b1  (imaginary)
 *
 * a0 a1  a2  a3      ... aN aN-1 ...  (real)
 * 0  b1  b2  b3      ... 0  bN-1 ... (imaginary)
 * </pre></code>
 *
 * These input examples show that in the case where N is odd we can multiply all elements while in the case where
 * N is even only the first N/2+1 columns can be multiplied directly, the rest are complex conjugates (but if get one
 * of them we can get all).
 *
 */
public final class ComplexCompressedFFTAlgebra {

    /**
     * Element-wise complex product of two packed spectra; all three arrays must have the same
     * length. Even length: indices 0 and 1 are real-only bins and the re,im pairs start at 2, e.g.
     * length 8 gives (2,3),(4,5),(6,7).
     */
    public static void mul(double[]in1, double in2[], double out[]) {
        if (in1.length != in2.length)
            throw new IllegalArgumentException("Input vectors should be of the same size");
        if (in1.length != out.length)
            throw new IllegalArgumentException("Input vectors should be of the same size");
        final int NN = in1.length;
        if ( (NN & 1) == 0 ) {
            // even
            out[0] = in1[0] * in2[0];
            out[1] = in1[1] * in2[1];

            for (int i = 2; i < NN; i+=2)
                ComplexAlgebra.mul(in1, i, in2, i, out, i);
        } else {
            // odd
            // we first set up a small array with the middle column...
            double col[] = new double[] { in1[NN-1], in1[1], in2[NN-1], in2[1] };
            // Odd length: the bin split across the ends has its real part at the last index and
            // its imaginary part at index 1, e.g. length 7 gives pairs (2,3),(4,5),(6,1). col
            // copies both inputs before anything is written to out.
            ComplexAlgebra.mul(col, 0, col, 2, col, 0); // multiply downwards
            
            // skip 0-th column, we'll do that last, as we need the input
            for (int i = 1; i < NN/2; i++)
                ComplexAlgebra.mul(in1, 2*i, in2, 2*i, out, 2*i);

            // do 0-i column
            out[0] = in1[0]*in2[0];
            // lastly do the middle column
            out[1] = col[1];
            out[NN-1] = col[0];
        }
     }

    /**
     * Uses the same packing as mul. A zero divisor gives Infinity or NaN in the real-only bins,
     * not an exception.
     */
    public static void div(double[]in1, double in2[], double out[]) {
         if (in1.length != in2.length)
            throw new IllegalArgumentException("Input vectors should be of the same size");
        if (in1.length != out.length)
            throw new IllegalArgumentException("Input vectors should be of the same size");
        final int NN = in1.length;
        if ( (NN & 1) == 0 ) {
            out[0] = in1[0] / in2[0];
            out[1] = in1[1] / in2[1];
            
            for (int i = 2; i < NN; i+=2)
                ComplexAlgebra.div(in1, i, in2, i, out, i);
        } else {
            // odd
            // we first set up a small array with the middle column...
            double col[] = new double[] { in1[NN-1], in1[1], in2[NN-1], in2[1] };
            ComplexAlgebra.div(col, 0, col, 2, col, 0); // divide downwards

            for (int i = 1; i < NN/2; i++)
                ComplexAlgebra.div(in1, 2*i, in2, 2*i, out, 2*i);

            // do 0-i column
            out[0] = in1[0]/in2[0];
            // lastly do the middle column
            out[1] = col[1];
            out[NN-1] = col[0];
        }
    }

    /**
     * Expands an even-length packed spectrum of n values into 2n interleaved re,im values. Index 1
     * moves to bin n/2, and the upper half mirrors the lower half as complex conjugates. E.g.
     * [a0,aN,r1,i1] becomes [a0,0,r1,i1,aN,0,r1,-i1].
     */
    public static final double[] toCompleteFFT(double ...xx) {
        double res[] = Arrays.copyOf(xx,  2*xx.length);

        res[xx.length] = res[1];
        res[1] = 0;

        // Iterations past n/2 copy the mirrored values back onto themselves, so they stay
        // unchanged.
        for (int i = 1; i < res.length/2; i++) {
            res[res.length-2*i  ] = res[2*i];
            res[res.length-2*i+1] = -res[2*i+1];            
        }

        return res;
    }

}
