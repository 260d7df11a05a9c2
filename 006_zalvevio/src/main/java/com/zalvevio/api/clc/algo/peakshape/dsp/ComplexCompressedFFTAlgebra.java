package com.zalvevio.api.clc.algo.peakshape.dsp;

import java.util.Arrays;

public final class ComplexCompressedFFTAlgebra
{

    /**
     * Compressed complex FFTs of n values are stored in n doubles:
     *     index 0 -- real part of the constant component
     *     then Re[k], Im[k] pairs for the intermediate components
     * When n is even, index 1 holds the (pure real) highest component.
     * When n is odd, index 1 holds the imaginary part and index n-1 the real
     * part of the highest component.
     * 
     * z1, z2 and w must be compressed FFTs of the same length
     */
    public static void mul(double[] z1, double[] z2, double[] w)
    {
        if( z1.length != z2.length || z1.length != w.length )
            throw new IllegalArgumentException("Input vectors should be of the same size");

        int n = z1.length;

        // For even n the constant and highest components are real, so plain products suffice.
        if( (n&0x1) == 0 ) { // n is even, the constant and Nq values are pure real
            w[0] = z1[0] * z2[0];
            w[1] = z1[1] * z2[1];
            for( int i=2; i<n; i+=2 ) ComplexAlgebra.mul(z1, i, z2, i, w, i);
        } else { // n is odd, handle the highest component as a complex number
            // For odd n the highest component is split between index n-1 (real) and 1 (imaginary);
            // it is gathered, combined as a complex number, then scattered back. E.g. n=7: pairs
            // at 2 and 4, highest at 6 and 1.
            double[] tmp = new double[]{z1[n-1],z1[1],z2[n-1],z2[1]};
            ComplexAlgebra.mul(tmp,0,tmp,2,tmp,0);
            for( int i=1; i<n/2; i++ ) ComplexAlgebra.mul(z1,2*i,z2,2*i,w,2*i);
            w[0] = z1[0]*z2[0];
            w[1] = tmp[1];
            w[n-1] = tmp[0];
        }
    }
    

    /**
     * Valid only if z2 contains no singularities
     */
    public static void div(double[] z1, double[] z2, double[] w) {
        if( z1.length != z2.length || z1.length != w.length )
            throw new IllegalArgumentException("Input vectors should be of the same size");

        int n = z1.length;

        if( (n&0x1) == 0 ) { // n is even, the constant and Nq values are pure real
            w[0] = z1[0] / z2[0];
            w[1] = z1[1] / z2[1];
            for( int i=2; i<n; i+=2 ) ComplexAlgebra.div(z1, i, z2, i, w, i);
        } else { // n is odd, handle the highest component as a complex number
            double[] tmp = new double[]{z1[n-1],z1[1],z2[n-1],z2[1]};
            ComplexAlgebra.div(tmp,0,tmp,2,tmp,0);
            for( int i=1; i<n/2; i++ ) ComplexAlgebra.div(z1,2*i,z2,2*i,w,2*i);
            w[0] = z1[0]/z2[0];
            w[1] = tmp[1];
            w[n-1] = tmp[0];
        }
    }

    /**
     * Transforms a compressed FFT signal in a complete (normal) FFT signal
     */
    public static final double[] toCompleteFFT(double... x) {
        // Output holds n complex values; the upper half is filled by conjugate symmetry, X[n-k] =
        // conj(X[k]).
        double[] z = Arrays.copyOf(x, 2*x.length);

        // E.g. even n=8: the real highest component moves from index 1 to complex slot 4, which is
        // double index 8.
        z[x.length] = z[1];
        z[1] = 0;

        for( int i=1; i<z.length/2; i++ ) {
            z[z.length-2*i]   =  z[2*i];
            z[z.length-2*i+1] = -z[2*i+1];
        }
        return z;
    }

}
