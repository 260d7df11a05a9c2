package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * Collection of common utility methods to create transfer functions for DSPChunk
 * <p/>
 * The transfer functions in this class express transfer functions on the form H(j*omega).
 */
final class DSPCommonFunctions {


    /**
     * Defines a non-phase-altering lowpass filter of the given degree with cutoff wc
     * Normalized version (|res(0)|=1)
     */
    public final static DSPTransferFunction lowpassNoPhase(double wc, int degree) {

        // An even degree makes (x/wc)^degree real for purely imaginary x, so the response stays
        // real and the phase is unchanged.
        if ((degree & 1) == 1)
            throw new IllegalArgumentException("Degree should be even");

        // Only the constant and the highest coefficients are set; e.g. degree 4 gives {1,0,0,0,1}.
        final double[] tpoly = new double[degree + 1];
        tpoly[0] = 1.;
        tpoly[degree] = 1.;
        return new DSPTransferFunctionImpl() {

            @Override
            public final void f(double[] vec0, int off0, double[] vec1, int off1) {
                // The input is scaled by the cutoff before the polynomial and inversion, so an
                // input of zero gives exactly 1.
                vec1[off1] = vec0[off0] / wc;
                vec1[off1 + 1] = vec0[off0 + 1] / wc;
                ComplexAlgebra.polyR(vec1, off1, vec1, off1, tpoly);
                ComplexAlgebra.inv(vec1, off1, vec1, off1);
            }

        };

    }

    /**
     * Defines a non-phase-altering highpass filter of the given degree with cutoff wc
     */
    public final static DSPTransferFunction highpassNoPhase(double wc, int degree) {

        if ((degree & 1) == 1)
            throw new IllegalArgumentException("Degree should be even");

        final double[] tpoly = new double[degree + 1];
        tpoly[0] = 1.;
        tpoly[degree] = 1.;
        return new DSPTransferFunctionImpl() {

            @Override
            public final void f(double[] vec0, int off0, double[] vec1, int off1) {
                // Zero input is handled first because the next steps invert it; the response there
                // is defined as 0.
                if (vec0[off0] == 0. && vec0[off0 + 1] == 0.) {
                    vec1[off1] = 0.;
                    vec1[off1 + 1] = 0.;
                    return;
                }
                vec1[off1] = vec0[off0] / wc;
                vec1[off1 + 1] = vec0[off0 + 1] / wc;
                // Inverting the scaled input before the polynomial swaps the roles of low and high
                // inputs compared with the lowpass.
                ComplexAlgebra.inv(vec1, off1, vec1, off1);
                ComplexAlgebra.polyR(vec1, off1, vec1, off1, tpoly);
                ComplexAlgebra.inv(vec1, off1, vec1, off1);
            }

        };

    }

    /**
     * Defines a non-phase-altering bandpass filter of the given degree between the cutoffs wmin and wmax
     */
    public final static DSPTransferFunction bandpassNoPhase(double wmin, double wmax, int degree) {

        if ((degree & 1) == 1)
            throw new IllegalArgumentException("Degree should be even");

        final double[] tpoly = new double[degree + 1];
        tpoly[0] = 1.;
        tpoly[degree] = 1.;
        return new DSPTransferFunctionImpl() {

            @Override
            public final void f(double[] vec0, int off0, double[] vec1, int off1) {
                if (vec0[off0] == 0. && vec0[off0 + 1] == 0.) {
                    vec1[off1] = 0.;
                    vec1[off1 + 1] = 0.;
                    return;
                }
                // The band response is the lowpass at wmax (kept in tmp) multiplied by the
                // highpass at wmin. A two-element array is allocated on every call.
                double[] tmp = new double[2];

                tmp[0] = vec0[off0] / wmax;
                tmp[1] = vec0[off0 + 1] / wmax;
                ComplexAlgebra.polyR(tmp, 0, tmp, 0, tpoly);
                ComplexAlgebra.inv(tmp, 0, tmp, 0);

                vec1[off1] = vec0[off0] / wmin;
                vec1[off1 + 1] = vec0[off0 + 1] / wmin;
                ComplexAlgebra.inv(vec1, off1, vec1, off1);
                ComplexAlgebra.polyR(vec1, off1, vec1, off1, tpoly);
                ComplexAlgebra.inv(vec1, off1, vec1, off1);

                ComplexAlgebra.mul(vec1, off1, tmp, 0, vec1, off1);
            }

        };

    }

}
