/*
 * Multiplies or divides complex vectors element by element, with each vector stored as interleaved
 * real and imaginary pairs. Each method writes into res, allocates a new array when res is null,
 * and returns that array.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

final class DSPTools
{

    /** 
     * Multiplication of interleaved complex vectors.
     *
     * @param fstOp left operand
     * @param sndOp right operand
     * @param res output array, or null to allocate a new one.
     * @return the product of the two operands.
     */
    public static final double[] complexMultiply(final double[] fstOp, final double[] sndOp, double[] res)
    {
        assert fstOp.length == sndOp.length;
        assert fstOp.length % 2 == 0;
        assert res == null || fstOp.length == res.length;

        if(res == null)
            res = new double[fstOp.length];


        for (int z = 0, l = fstOp.length / 2; z < l; z++)
        {
            double r0 = fstOp[2 * z];
            double i0 = fstOp[2 * z + 1];
            double r1 = sndOp[2 * z];
            double i1 = sndOp[2 * z + 1];
            res[2 * z] = r0 * r1 - i0 * i1;
            res[2 * z + 1] = r0 * i1 + i0 * r1;

        }

        return res;

    }

    public static final double[] complexDivide(final double[] fstOp, final double[] sndOp, double[] res)
    {
        assert fstOp.length == sndOp.length;
        assert fstOp.length % 2 == 0;
        assert res == null || fstOp.length == res.length;

        if(res == null)
            res = new double[fstOp.length];

        for (int z = 0, l = fstOp.length / 2; z < l; z++)
        {
            double r0 = fstOp[2 * z];
            double i0 = fstOp[2 * z + 1];
            double r1 = sndOp[2 * z];
            double i1 = sndOp[2 * z + 1];

            // Divides by the larger of the divisor's two parts (Smith's method), so no squared
            // magnitude can overflow. Example: (1+2i)/(3+4i) gives K=0.75 and L=0.16, so the
            // result is 0.44+0.08i. A divisor of 0+0i gives NaN.
            if(Math.abs(r1) < Math.abs(i1))
            {
                double K = r1/i1;
                double L = 1/(r1*K + i1);
                res[2 * z] = L*(r0 * K + i0);
                res[2 * z + 1] = L*(i0 * K - r0);
            }
            else
            {
                double K = i1/r1;
                double L = 1/(r1 + i1*K);
                res[2 * z] = L*(r0 + i0 * K);
                res[2 * z + 1] = L*(i0 - r0 * K);

            }

        }

        return res;

    }





}
