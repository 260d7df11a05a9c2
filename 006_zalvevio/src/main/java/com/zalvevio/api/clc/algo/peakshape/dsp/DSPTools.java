/*
 * Element-by-element complex multiplication and division over arrays of interleaved (real,
 * imaginary) pairs. Each method writes into the caller's array r, or into a new array when r is
 * null.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

final class DSPTools {

    /**
     * Algebraically multiply complex numbers stored as interleaved (real, imaginary) pairs.
     */
    public static final double[] complexMultiply(final double[] z1, final double[] z2, double[] r) {
        assert z1.length == z2.length;
        assert z1.length % 2 == 0;
        assert r == null || z1.length == r.length;

        if (r == null) {
            r = new double[z1.length];
        }

        final int n = z1.length / 2;

        // Each pair is read into a, b, c, d before anything is written, so r may be z1 or z2 and
        // the work is then done in place.
        for (int i = 0; i < n; i++) {
            double a = z1[2*i];
            double b = z1[2*i + 1];
            double c = z2[2*i];
            double d = z2[2*i + 1];

            r[2*i]     = a*c - b*d;
            r[2*i + 1] = a*d + b*c;
        }

        return r;
    }


    /**
     * Algebraically divide complex numbers stored as interleaved (real, imaginary) pairs.
     */
    public static final double[] complexDivide(final double[] z1, final double[] z2, double[] r) {
        assert z1.length == z2.length;
        assert z1.length % 2 == 0;
        assert r == null || z1.length == r.length;

        if (r == null) {
            r = new double[z1.length];
        }

        final int n = z1.length / 2;

        for (int i = 0; i < n; i++) {
            double a = z1[2*i];
            double b = z1[2*i + 1];
            double c = z2[2*i];
            double d = z2[2*i + 1];

            // Dividing by the larger of |c| and |d| keeps |q| at or below 1, so c*c + d*d is never
            // formed and cannot overflow. Example: (1+2i)/(3+4i) takes this branch, giving q =
            // 0.75, dd = 1/6.25 = 0.16, real 0.16*2.75 = 0.44, imaginary 0.16*0.5 = 0.08. A zero
            // divisor gives NaN parts.
            if (Math.abs(c) < Math.abs(d)) {
                double q = c / d;
                double dd = 1 / (c*q + d);

                r[2*i]     = dd*(a*q + b);
                r[2*i + 1] = dd*(b*q - a);
            } else {
                double q = d / c;
                double dd = 1 / (c + d*q);

                r[2*i]     = dd*(a + b*q);
                r[2*i + 1] = dd*(b - a*q);
            }
        }

        return r;
    }
}
