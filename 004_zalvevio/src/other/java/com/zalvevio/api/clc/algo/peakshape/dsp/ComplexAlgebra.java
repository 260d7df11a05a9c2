package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * This is a class implementation for common complex algebra operations and conversions.
 *
 * This class provides algebra manipulations between 2D doubles. Each complex number stored in an array
 * consists of two doubles: the real followed by an imaginary part. The index (i) indicates the 
 * corresponding complex element in the full array, so in the full array
 * the real corresponding element of an index (i) is:
 * 2i (real) and 2i+1 (imaginary)
 **/


final class ComplexAlgebra{

    /**
     * To Complex
     * 1D to 2D complex
     * given an array of double, this method will return a 2D implementation of a complex array
     * with 2*array.length(), by imposing a zero imaginary part on the numeric values
     * @param base The array of double values to convert to 2D complex
     * @return a 2D complex representation of the complex base
     **/

    public static final double[] toComplex(final double... base){
        // Two doubles per value, for example {3, 4} becomes {3, 0, 4, 0}.
        final double[] out = new double[base.length<<1];
        arrayCopyToComplex(base,0,out,0,base.length);
        return out;
    }

    /**
     * Copies the real part of a full complex array. 
     * index * 2 is the index of the corresponding real position of the complex number at 'index'
     * @param src The source array of complex values to copy the real part from
     * @param src_pos The position to start copying from
     * @param dest The destination to copy into, target can have a smaller size than the source
     * @param dest_pos The destination index of the start position
     * @param length The number of elements to copy
     **/
    public static final void arrayCopyToReal(final double[] src, final int src_pos, final double[] dest, final int dest_pos, final int length){
        
        // In place, writes at k+dest_pos only reach slots already read at 2k+src_pos while
        // dest_pos is not above src_pos. src_pos is a raw array offset and should be even to land
        // on real parts.
        if (src==dest && dest_pos>src_pos){ throw new IllegalArgumentException("Overriding source!"); }
        
        for (int k=0;k<length;k++){
            dest[k+dest_pos]=src[(k<<1)+src_pos]; // k<<1 is twice k (*2)
        }
    }

    /**
     * Copies real values into a complex array as (value,0)
     * @param src The real values
     * @param src_pos Starting from index
     * @param dest And copies in dest
     * @param dest_pos at dest_pos index
     * @param length length number of values
     **/
    public static final void arrayCopyToComplex(final double[] src, final int src_pos, final double[] dest, final int dest_pos, final int length){
        
        if (dest==src && src_pos<dest_pos){ throw new IllegalArgumentException("Overriding source!"); }
        
        // In place, each real value spreads over two slots, so the loop runs from the last element
        // down.
        if (dest==src){
            for (int i=length-1;i>=0;i--){
                dest[(i<<1)+dest_pos]=src[i+src_pos];
                dest[(i<<1)+dest_pos+1]=0;
            }
        }else{ // src and dest are different arrays
            for (int i=0;i<length;i++){
                dest[(i<<1)+dest_pos]=src[i+src_pos];
                dest[(i<<1)+dest_pos+1]=0;
            }
        }
    }
    
    /**
     * Despite its name, the argument is the full interleaved array. An odd trailing element is
     * dropped, so length 5 yields 2 values.
     */
    public static final double[] real(final double... index){
        final double[] out = new double[index.length/2];
        arrayCopyToReal(index,0,out,0,index.length/2);
        return out;
    }
    
    public static final double[] imag(final double... index){
        final int n = index.length/2;
        final double[] out = new double[n];
        for (int k=0;k<n;k++){out[k]=index[(k<<1)+1];}
        return out;
    }
    /**
     * Squared modulus without a square root, for example (3, 4) gives 25.
     */
    public static final double[] powerSpectrum(final double... index){
        final int n = index.length/2;
        final double[] out = new double[n];
        for (int k=0;k<n;k++){            
            final double re=index[k<<1];
            final double im=index[(k<<1)+1];
            out[k]=(re*re+im*im);
        }
        return out;
    }
    
    /**
     * Fetches the real part of the complex a+ib at the pointer location 'indexRe'
     * The returned value is complex[indexRe]
     * @param complex The array of complex values
     * @param indexRe The index to be fetches as the real part, indexRe + 1 will be the imaginary part
     * @return The real value at indexRe
     **/
    public static final double real(final double[] complex, final int indexRe){
        // indexRe is an array offset, not a complex index; for the k-th number pass 2k.
        return complex[indexRe];
    }

    /**
     * Fetches the imaginary part of the complex a+ib whose real part is at the pointer location 'indexIm'
     * The returned value is complex[indexIm+1]
     * @param complex The array of complex values
     * @param indexIm The index of the real part; indexIm + 1 is fetched as the imaginary part
     * @return The imaginary value at indexIm + 1
     **/
    public static final double imag(final double[] complex, final int indexIm){
        return complex[indexIm+1];
    }

    /**
     * Fetches the modulus of the complex a+ib at the pointer location 'indexRe'
     * @param complex The complex array to be considered
     * @param indexRe the pointer location indicating the index of the real part of the complex (aka a)
     * @return The modulus (distance to the origin) of the pointer
     **/
    public static final double mod(final double[] complex, final int indexRe){
        // The squares overflow to infinity once a part exceeds about 1.3e154.
        return Math.sqrt(complex[indexRe]*complex[indexRe]+complex[indexRe+1]*complex[indexRe+1]);
    }

    public static final double mod2(final double[] complex, final int indexRe){
        return complex[indexRe]*complex[indexRe]+complex[indexRe+1]*complex[indexRe+1];
    }
    
    /**
     * Fethes the phase angle of the complex number at the 'index' location
     * Angle are between -pi and pi radians.
     * @param complex the complex array to be considered
     * @param indexRe the pointer location indicating the index of the real part of the complex (aka a)
     * @return The angle between the reference x-axis and the given complex
     **/
    public static final double phase(final double[] complex, final int indexRe){
        // Math.atan2 takes the imaginary part first; for example (-1, 0) gives pi.
        return Math.atan2(complex[indexRe+1],complex[indexRe]);
    }

    /**
     * Add two complex numbers
     * Given the a=(real,imaginary) and b=(real,imaginary), a+b returns the standard addition of complex number
     * @param complex The complex array a
     * @param indexRe_a The index of the real part of a
     * @param complex_b The complex array b
     * @param indexRe_b The index of the real part of b
     * @param target The complex array hosting the operation results
     * @param indexResRe The index of the real part of the resulting array target
     **/
    public static final void add(final double[] complex, final int indexRe_a, final double[] complex_b, final int indexRe_b, final double[] target, final int indexResRe){
        // The target may be the same slot as an operand, because each output part reads only the
        // matching input parts.
        target[indexResRe]=complex[indexRe_a]+complex_b[indexRe_b];
        target[indexResRe+1]=complex[indexRe_a+1]+complex_b[indexRe_b+1];
    }

    /**
     * Subtract two complex numbers
     * Given a=(real,imaginary) and b=(real,imaginary), a-b returns the standard subtraction of complex number
     * @param complex_a The complex array a
     * @param indexRe_a The index of the real part of the given complex array
     * @param complex_b The complex array b
     * @param indexRe_b The index of the real part of the given complex array
     * @param Target The complex array hosting the operation results
     * @param indexResRe The index of the real part of the resulting array
     **/
    public static final void sub(final double[] complex_a, final int indexRe_a, final double[] complex_b, final int indexRe_b, final double[] Target, final int indexResRe){
        Target[indexResRe]=complex_a[indexRe_a]-complex_b[indexRe_b];
        Target[indexResRe+1]=complex_a[indexRe_a+1]-complex_b[indexRe_b+1];
    }
    
    /**
     * Multiply two complex numbers
     * Given a=(real,imaginary) and b=(real,imaginary), a*b returns the standard multiplication of complex number
     * @param complex_a The complex array a
     * @param indexRe_a The index of the real part of the given complex array a
     * @param complex_b The complex array b
     * @param indexRe_b The index of the real part of the given complex array b
     * @param Target The complex array hosting the operation results
     * @param indexResRe The index of the real part of the resulting array
     **/
    public static final void mul(final double[] complex_a, final int indexRe_a, final double[] complex_b, final int indexRe_b, final double[] Target, final int indexResRe){
        // Coping for overrides:
        final double a_re = complex_a[indexRe_a];
        final double a_im = complex_a[indexRe_a+1];
        final double b_re = complex_b[indexRe_b];
        final double b_im = complex_b[indexRe_b+1];
        
        // Example: (1+2i)(3+4i) = (3-8) + (4+6)i = -5+10i.
        Target[indexResRe]=a_re*b_re-a_im*b_im;
        Target[indexResRe+1]=a_re*b_im+a_im*b_re;
    }
    
    /**
     * Divide a complex number by another
     * Given a=(real,imaginary) and b=(real,imaginary), a/b returns the standard division of complex number
     * @param complex_a The complex array a
     * @param indexRe_a The index of the real part of the given complex array a
     * @param complex_b The complex array b
     * @param indexRe_b The index of the real part of the given complex array b
     * @param Target The complex array hosting the operation results
     * @param indexResRe The index of the real part of the resulting array
     **/
    public static final void div(final double[] complex_a, final int indexRe_a, final double[] complex_b, final int indexRe_b, final double[] Target, final int indexResRe){
       
        final double a_re = complex_a[indexRe_a];
        final double a_im = complex_a[indexRe_a+1];
        final double b_re = complex_b[indexRe_b];
        final double b_im = complex_b[indexRe_b+1];
        
        /**
         * (ar+i ai)/(br+i bi) = (ar+i ai)*(br-i bi)/(br^2+bi^2)
         * = (ar*br+ai*bi + i (ai*br-ar*bi))/(br^2+bi^2)
         **/
        
        // Simple check to avoid dramatic infinity results:
        
        if (Math.abs(b_re)<Math.abs(b_im)) {
            
            final double rap = b_re/b_im;
            final double div = 1./(b_re*rap+b_im);
            
            Target[indexResRe]=div*(a_re*rap+a_im);
            Target[indexResRe+1]=div*(a_im*rap-a_re);
            
        } else {
            
            final double rap = b_im/b_re;
            final double div = 1./(b_re+b_im*rap);
            
            Target[indexResRe]=div*(a_re+a_im*rap);
            Target[indexResRe+1]=div*(a_im-a_re*rap);
        }
    }
    
    /**
     * Inverse a complex number
     * Given a=(real,imaginary), this will return 1/a = (1/a)_real + i (1/a)_imag
     * @param complex_a The complex to be inverted
     * @param indexRe_a The index of the real part of the given complex array a
     * @param Target The complex array hosting the operation results
     * @param indexResRe The index of the real part of the resulting array
     **/
    public static final void inv(final double[] complex_a, final int indexRe_a, final double[] Target, final int indexResRe){
        
        final double a_re = complex_a[indexRe_a];
        final double a_im = complex_a[indexRe_a+1];
        
        /**
         * 1/(re+i im) = (re-i im)/(re*re+im*im)
         **/
        
        if (Math.abs(a_re)<Math.abs(a_im)) {
            final double rap = a_re/a_im;
            final double div = 1./(a_re*rap+a_im);
            Target[indexResRe]=div*rap;
            Target[indexResRe+1]=-div;
        } else {
            final double rap = a_im/a_re;
            final double div = 1./(a_re+a_im*rap);
            Target[indexResRe]=div;
            Target[indexResRe+1]=-div*rap;
        }
    }
    
    /**
     * Copy one complex number to another.
     * @param src The source array from which the copy takes its values from
     * @param src_pos The src index location to start reading from (real)
     * @param dest The destination array to paste the valued read from src
     * @param dest_pos The index location in dest of the first real value read from src
     **/
    public static final void copy(final double[] src, final int src_pos, final double[] dest, final int dest_pos){
        dest[dest_pos]=src[src_pos];
        dest[dest_pos+1]=src[src_pos+1];
    }
    
    /**
     * Exchanges both parts. The two arrays may be the same array.
     */
    public static final void swap(final double[] src1, final int src1_pos, final double[] src2, final int src2_pos){
        
        double tmp=src1[src1_pos];
        src1[src1_pos]=src2[src2_pos];
        src2[src2_pos]=tmp;
        
        tmp=src1[src1_pos+1];
        src1[src1_pos+1]=src2[src2_pos+1];
        src2[src2_pos+1]=tmp;
        
    }

    /**
     * a holds real coefficients with the constant term first, giving sum a[i]*z^i. Example: a =
     * {1, 0, 1} at z = i gives 0. An empty a throws.
     */
    public static final void polyR(final double[] z, final int z_pos, final double[] res, final int res_pos, final double... a){
        final double[] base = new double[]{z[z_pos], z[z_pos+1]}; // Copy in case input = Result
        res[res_pos]=a[a.length-1];
        res[res_pos+1]=0;
        for (int i=a.length-2;i>=0;i--){ // Horner scheme: a+z(b+z(c+z(d+z(e))))
            mul(res,res_pos,base,0,res,res_pos);
            res[res_pos]+=a[i];
        }
    }
    
    /**
     * a holds interleaved complex coefficients, constant first, so its length must be even and
     * a.length-2 is the real part of the highest coefficient.
     */
    public static final void polyC(final double[] z, final int z_pos, final double[] res, final int res_pos, final double... a){
        final double[] base = new double[]{z[z_pos], z[z_pos+1]}; // Copy in case input = Result
        copy(a,a.length-2,res,res_pos);
        for (int i=a.length-4;i>=0;i-=2){ // Horner scheme: a+z(b+z(c+z(d+z(e))))
            mul(res,res_pos,base,0,res,res_pos);
            add(res,res_pos,a,i,res,res_pos);
            
        }
    }

    /**
     * Returns the complex number at a given index location as a string
     * @param target The complex array
     * @param index The index location
     **/
    public static final String toString(final double[] target, final int index){
        // Example: (1, -2) prints "1.0-2.0i". A -0.0 imaginary part passes the >= test and prints
        // "+0.0i".
        return target[index] + ((target[index+1] >= 0.) ? "+" : "-") + Math.abs(target[index+1]) + "i";
    }

    /**
     * Returns a vectorial notation of the complex array as a string
     * @param target The complex array to be printed out
     **/
    public static final String toString(final double[] target){
        StringBuilder ret = new StringBuilder();
        
        // Indices 0 and 1 are read unconditionally, so the array must hold at least one complex
        // value, and its length must be even.
        ret.append("[").append(toString(target,0));
        for (int i=2;i<target.length;i+=2){
            ret.append(", ").append(toString(target,i));
        }
        ret.append("]");
        return ret.toString();
    }
}
