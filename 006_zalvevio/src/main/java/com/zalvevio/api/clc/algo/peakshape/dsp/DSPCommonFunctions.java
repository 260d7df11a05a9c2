package com.zalvevio.api.clc.algo.peakshape.dsp;

/* package private with public inner methods */
final class DSPCommonFunctions {
    /**
     * Low-pass filter with transfer function
     * <p/>
     * H(s) = 1 / (1+(s/wc)^degree)
     *
     * @param wc      cutoff frequency
     * @param degree  filter degree, must be even
     * @return        Transfer Function with input {s}
     */
    public static final DSPTransferFunction lowpassNoPhase(final double wc, int degree) {
        // An even degree makes (s/wc)^degree real for any purely imaginary s, so the response adds
        // no phase. (-3 & 1) is also 1, so negative odd degrees are rejected too.
        if ((degree & 1) == 1) throw new IllegalArgumentException("Degree should be even");
        // Coefficients of 1 + u^degree, indexed by power; degree 4 gives {1, 0, 0, 0, 1}.
        final double tpoly[] = new double[1 + degree];
        tpoly[0] = 1.0;
        tpoly[degree] = 1.0;

        return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double[] z, int zi, double[] w, int wi) {
                // Complex values are interleaved (real, imaginary) pairs at zi and wi. z is fully
                // read before w is written, so both may be the same slot.
                w[wi] = z[zi] / wc;
                w[wi+1] = z[zi+1] / wc;
                ComplexAlgebra.polyR(w, wi, w, wi, tpoly);
                ComplexAlgebra.inv(w, wi, w, wi);
            }
        };
    }

    /**
     * High-pass filter with transfer function
     * <p/>
     * H(s) = 1 / (1+(wc/s)^degree), and 0 for s = 0
     *
     * @param wc      cutoff frequency
     * @param degree  filter degree, must be even
     * @return        Transfer Function with input {s}
     */
    public static final DSPTransferFunction highpassNoPhase(final double wc, int degree) {
        if ((degree & 1) == 1) throw new IllegalArgumentException("Degree should be even");
        final double tpoly[] = new double[1 + degree];
        tpoly[0] = 1.0;
        tpoly[degree] = 1.0;

        return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double[] z, int zi, double[] w, int wi) {
                // (wc/s)^degree is undefined at s = 0, so the limit value 0 is set directly
                // instead of dividing by zero.
                if (z[zi] == 0.0 && z[zi+1] == 0.0) {
                    w[wi] = 0;
                    w[wi+1] = 0;
                } else {
                    w[wi] = z[zi] / wc;
                    w[wi+1] = z[zi+1] / wc;
                    // Invert, evaluate, invert again: 1 / (1 + (1/u)^degree) with u = s/wc.
                    ComplexAlgebra.inv(w, wi, w, wi);
                    ComplexAlgebra.polyR(w, wi, w, wi, tpoly);
                    ComplexAlgebra.inv(w, wi, w, wi);
                }
            }
        };
    }

    /**
     * Band-pass filter, the product of a low-pass filter with cutoff wmax and a high-pass filter with cutoff wmin.
     *
     * @param wmin     low frequency cutoff
     * @param wmax     high frequency cutoff
     * @param degree   filter degree, must be even
     * @return         Transfer Function with input {s}
     */
    public static final DSPTransferFunction bandpassNoPhase(final double wmin, final double wmax, final int degree) {
        if ((degree & 1) == 1) throw new IllegalArgumentException("Degree should be even");
        final double tpoly[] = new double[1 + degree];
        tpoly[0] = 1.0;
        tpoly[degree] = 1.0;

        return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double[] z, int zi, double[] w, int wi) {
                // At s = 0 the high-pass factor is 0, which makes the whole product 0.
                if (z[zi] == 0.0 && z[zi+1] == 0.0) {
                    w[wi] = 0;
                    w[wi+1] = 0;
                } else {
                    // The low-pass factor needs its own buffer, because w is reused for the
                    // high-pass factor before the two are multiplied.
                    double lp[] = new double[2];

                    // LOW PASS:
                    lp[0] = z[zi] / wmax;
                    lp[1] = z[zi+1] / wmax;
                    ComplexAlgebra.polyR(lp, 0, lp, 0, tpoly);
                    ComplexAlgebra.inv(lp, 0, lp, 0);

                    // HIGH PASS:
                    w[wi] = z[zi] / wmin;
                    w[wi+1] = z[zi+1] / wmin;
                    ComplexAlgebra.inv(w, wi, w, wi);
                    ComplexAlgebra.polyR(w, wi, w, wi, tpoly);
                    ComplexAlgebra.inv(w, wi, w, wi);

                    // BAND PASS = low * high
                    ComplexAlgebra.mul(w, wi, lp, 0, w, wi);
                }
            }
        };
    }

}
