/*
 * Builds even-order magnitude responses as DSPTransferFunction objects that map one complex value,
 * a real and imaginary pair at xp, to another at yp. Each factory fills tpoly with 1 at both ends
 * and 0 between, so the polynomial is 1 + z^degree. The lowpass evaluates 1/(1 +
 * (x/cutoff)^degree).
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

final class DSPCommonFunctions {
    public static final DSPTransferFunction lowpassNoPhase(final double cutoff, final int degree) {
       // An odd degree is rejected; with an even degree a real x gives a nonnegative power, so the
       // denominator is at least 1. For degree 2, x = cutoff gives 1/2 and x = 0 gives 1.
       if ( (degree&1) == 1 )
            throw new IllegalArgumentException("Degree should be even");
       
       final double tpoly[] = new double[1+degree];
       tpoly[0] = 1;
       tpoly[degree] = 1;

       return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double x[], int xp, double y[], int yp) {
                y[yp  ] = x[xp  ] / cutoff;
                y[yp+1] = x[xp+1] / cutoff;

                ComplexAlgebra.polyR(y, yp, y, yp, tpoly);
                ComplexAlgebra.inv(y, yp, y, yp);
            }
        };
    }

  public static final DSPTransferFunction highpassNoPhase(final double cutoff, final int degree) {
       if ( (degree&1) == 1 )
            throw new IllegalArgumentException("Degree should be even");

       final double tpoly[] = new double[1+degree];
       tpoly[0] = 1;
       tpoly[degree] = 1;

       return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double x[], int xp, double y[], int yp) {
                // Zero input maps straight to zero instead of being inverted; otherwise the result
                // is 1/(1 + (cutoff/x)^degree), which is 1/2 at x = cutoff.
                if (x[xp]==0 && x[xp+1]==0) {
                    y[yp  ] = 0;
                    y[yp+1] = 0;
                    return;
                }
                
                y[yp  ] = x[xp  ] / cutoff;
                y[yp+1] = x[xp+1] / cutoff;

                ComplexAlgebra.inv(y, yp, y, yp);
                ComplexAlgebra.polyR(y, yp, y, yp, tpoly);
                ComplexAlgebra.inv(y, yp, y, yp);
                
            }
        };
    }

  public static final DSPTransferFunction bandpassNoPhase(final double wmin, final double wmax, final int degree) {
       if ( (degree&1) == 1 )
            throw new IllegalArgumentException("Degree should be even");

       final double tpoly[] = new double[1+degree];
       tpoly[0] = 1;
       tpoly[degree] = 1;

       return new DSPTransferFunctionImpl() {
            @Override
            public final void f(double x[], int xp, double y[], int yp) {
                if (x[xp]==0 && x[xp+1]==0) {
                    y[yp  ] = 0;
                    y[yp+1] = 0;
                    return;
                }

                // p is computed before y is written, so the input survives when y and x share the
                // same slots; the result is the lowpass at wmax times the highpass at wmin.
                double p[] = new double[2];

                // p = 1 / poly(x / wmax)
                p[  0] = x[xp  ] / wmax;
                p[  1] = x[xp+1] / wmax;
                ComplexAlgebra.polyR(p, 0, p, 0, tpoly);
                ComplexAlgebra.inv(p, 0, p, 0);

                // y = 1 / poly(wmin / x)
                y[yp  ] = x[xp  ] / wmin;
                y[yp+1] = x[xp+1] / wmin;
                ComplexAlgebra.inv(y, yp, y, yp);
                ComplexAlgebra.polyR(y, yp, y, yp, tpoly);
                ComplexAlgebra.inv(y, yp, y, yp);

                // y = y*p
                ComplexAlgebra.mul(y, yp, p, 0, y, yp);
                
            }
        };
    }
}
