/*
 * Works on complex numbers stored as interleaved pairs, with the real part at an even offset zi
 * and the imaginary part at zi+1. Helpers convert real arrays to and from this layout and pull out
 * real, imaginary, squared-modulus and phase values. Arithmetic writes its result into a
 * caller-given pair, and the same pair may also be an input. Polynomials are evaluated by Horner's
 * scheme, and there are text forms for a single pair or a whole array.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

final class ComplexAlgebra
{

    public static final double[] toComplex(double... x) {
	double[] z = new double[2*x.length];
	arrayCopyToComplex(x,0,z,0,x.length);
	return z;
    }

    public static final void arrayCopyToReal(double[] z, int zPos, double[] r, int rPos, int length) {
        // Within one array, the forward copy is accepted only when the target starts at or before
        // the source, so each write lands below every value still to be read.
        if( z==r && rPos>zPos ) throw new IllegalArgumentException("Overriding source!");
            for( int i=0; i<length; i++ ) r[i+rPos] = z[2*i+zPos];
        
    }

    public static final void arrayCopyToComplex(double[] r, int rPos, double[] z, int zPos, int length) {
        // In place, the pairs are written from the last value back to the first. Example: with
        // rPos=zPos=0, [1,2,_,_] becomes [1,2,2,0] and then [1,0,2,0].
        if( z==r ) {
            if( rPos<zPos ) throw new IllegalArgumentException("Overriding source!");
            for( int i=length-1; i>=0; i-- ) {
                z[2*i+zPos] = r[i+rPos];
	            z[2*i+zPos+1] = 0;
            }
        } else {
            for( int i=0; i<length; i++ ) {
	        z[2*i+zPos] = r[i+rPos];
	        z[2*i+zPos+1] = 0;
	    }
	}
    }

    /**
     * An odd-length array drops its final unpaired value here and in imag and powerSpectrum.
     */
    public static final double[] real(double... z) {
	double[] r = new double[z.length/2];
	arrayCopyToReal(z,0,r,0,z.length/2);
	return r;
    }

    public static final double[] imag(double... z) {
	int n = z.length/2;
	double[] r = new double[n];
	for(int i=0; i<n; i++)
	    r[i] = z[2*i+1];
	return r;
    }

    public static final double[] powerSpectrum(double... z) {
	int n = z.length/2;
	double[] r = new double[n];
	for(int i=0; i<n; i++) {
	    double a=z[2*i],b=z[2*i+1];
	    r[i] = a*a + b*b;
	}
	return r;
    }

    public static final double real(double[] z, int zi) {
	return z[zi];
    }

    public static final double imag(double[] z, int zi) {
	return z[zi+1];
    }

    public static final double mod(double[] z, int zi) {
	return Math.sqrt(z[zi]*z[zi] + z[zi+1]*z[zi+1]);
    }

    public static final double mod2(double[] z, int zi) {
	return  z[zi]*z[zi] + z[zi+1]*z[zi+1];
    }

    public static final double phase(double[] z, int zi) {
	return Math.atan2(z[zi+1],z[zi]);
    }

    public static final void add(double[] z1, int z1i, double[] z2, int z2i, double[] w, int wi) {
	w[wi] = z1[z1i] + z2[z2i];
	w[wi+1] = z1[z1i+1] + z2[z2i+1];
    }

    
    public static final void sub(double[] z1, int z1i, double[] z2, int z2i, double[] w, int wi) {
	w[wi] = z1[z1i] - z2[z2i];
	w[wi+1] = z1[z1i+1] - z2[z2i+1];
    }

    public static final void mul(double[] z1, int z1i, double[] z2, int z2i, double[] w, int wi) {
	double a=z1[z1i],b=z1[z1i+1],c=z2[z2i],d=z2[z2i+1];
	w[wi] = a*c - b*d;
	w[wi+1] = a*d + b*c;
    }

    public static final void div(double[] z1, int z1i, double[] z2, int z2i, double[] w, int wi) {
        double a=z1[z1i],b=z1[z1i+1],c=z2[z2i],d=z2[z2i+1];
        // Dividing through by the larger of |c| and |d| keeps q within [-1,1] and avoids forming
        // c*c+d*d. Example: (1+2i)/(3+4i) gives q=0.75, dd=0.16 and result 0.44+0.08i. A zero
        // divisor yields NaN parts.
        if(Math.abs(c)<Math.abs(d))
        {
            double q=c/d;
            double dd=1/(c*q+d);
            w[wi  ]=dd*(a*q+b);
            w[wi+1]=dd*(b*q-a);
        } else {
            double q=d/c;
            double dd=1/(c+d*q);
            w[wi  ]=dd*(a+b*q);
            w[wi+1]=dd*(b-a*q);
        }
    }


    /**
     * Computes 1/(c+di) with the same scaling as div.
     */
    public static final void inv(double[] z, int zi, double[] w, int wi) {
        double c=z[zi],d=z[zi+1];
        if(Math.abs(c)<Math.abs(d))
        {
            double q=c/d;
            double dd=1/(c*q+d);
            w[wi  ]= dd*q;
            w[wi+1]=-dd;
        } else {
            double q=d/c;
            double dd=1/(c+d*q);
            w[wi  ]=dd;
            w[wi+1]=-dd*q;
        }
    }

    public static final void copy(double[] z, int zi, double[] w, int wi) {
	w[wi] = z[zi];
	w[wi+1] = z[zi+1];
    }

    public static final void swap(double[] z, int zi, double[] w, int wi) {
	double t = z[zi];
	z[zi] = w[wi];
	w[wi] = t;
	t = z[zi+1];
	z[zi+1] = w[wi+1];
	w[wi+1] = t;
    }

    public static final void polyR(double[] z, int zi, double[] w, int wi, double... coefs) {
	// z is copied into s first, so w may be the same pair as z.
	double[] s = new double[]{z[zi],z[zi+1]};
	// coefs[0] is the constant term. Example: coefs {1,2,3} at z=i goes 3, then 2+3i, then -2+2i.
	w[wi] = coefs[coefs.length-1];
	w[wi+1] = 0;
	for( int i=coefs.length-2; i>=0; i-- ) {
	    mul(w, wi, s, 0, w, wi);
	    w[wi] += coefs[i];
	}
    }

   public static final void polyC(double[] z, int zi, double[] w, int wi, double... coefs) {
	double[] s = new double[]{z[zi],z[zi+1]};
	// Each coefficient is a complex pair, with the constant at coefs[0..1] and the highest power
	// in the last pair.
	copy(coefs, coefs.length-2, w, wi);
	for( int i=coefs.length-4; i>=0; i-=2 ) {
	    mul(w, wi, s, 0, w, wi);
	    add(w, wi, coefs, i, w, wi);
	}
    }

    public static final String toString(double[] z, int zi) {
	return z[zi] + ( z[zi+1] >= 0 ?  "+" : "-" ) + Math.abs(z[zi+1]) + "i";
    }

    public static final String toString(double[] z) {
	StringBuilder sb = new StringBuilder();
	sb.append("[").append(toString(z,0));
	for(int i=2; i<z.length; i+=2)
	    sb.append(", ").append(toString(z,i));
	return sb.append("]").toString();
    }

}
