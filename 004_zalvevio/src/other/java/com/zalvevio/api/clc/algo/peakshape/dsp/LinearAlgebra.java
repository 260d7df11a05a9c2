/*
 * Static numeric helpers over double and int arrays, Matrix objects and DoubleSource values:
 * summary statistics (mean, median, MAD, variance, covariance), extrema and their indices,
 * element-wise vector arithmetic, norms, squared correlation, bin-average resampling, symmetric
 * filling and discrete CDF sampling. Most methods take a half-open range [start, end), and the
 * overloads without a range delegate with 0 and the array length. Methods such as divideVector,
 * normalize, translate and replaceNaNs change their argument in place and return that same array
 * for chaining. The class holds only static methods and no fields, so calls share no state.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Random;

/*
*  A few linear algebra utilities.
*
*/
public final class LinearAlgebra {

    public static final double mean(double [] values)
    {
        // Delegates to the range version over the whole array; an empty array gives 0/0, which is
        // NaN.
        return mean(values,0, values.length);
    }
    
    /**
     * Arithmetic mean of values[start, end); end is exclusive, so mean({2,4,9},0,2) is (2+4)/2 =
     * 3. An empty range divides zero by zero and yields NaN, and NaN entries are not skipped here,
     * unlike in median and mad.
     */
    public static final double mean(double [] values, int start, int end)
    {
        double v = 0;
        for(int i=start;i<end;i++)
            v += values[i];
        
        return v / (end - start);
    }

    /**
     * Copies the non-NaN entries of values[start, end) into a fresh array, keeping their order.
     * Indices outside the array are skipped rather than thrown on, so a range reaching past either
     * end is clipped. The first pass only counts, so the result can be sized exactly. Because the
     * result is a copy, callers may sort it without disturbing the input.
     */
    private static final double [] subsetNoNaNs(double[] values, int start, int end)
    {
        // A null array behaves like an empty range, so median and mad then return NaN.
        if (values == null) {
            return new double[]{};
        }
        int count = 0;
        for (int i = start; i < end; i++) {
            if (i < 0 || i >= values.length) {
                continue;
            }
            if (!Double.isNaN(values[i])) {
                count++;
            }
        }
        double[] sub = new double[count];
        int offset = 0;
        for (int i = start; i < end; i++) {
            if (i < 0 || i >= values.length) {
                continue;
            }
            if (!Double.isNaN(values[i])) {
                sub[offset++] = values[i];
            }
        }
        return sub;
    }

    /**
     * Median of an array that it sorts in place; the caller must pass a non-empty, NaN-free array.
     * For an even length the two middle values are averaged: {4,1,3,2} sorts to {1,2,3,4} and
     * gives (3+2)/2 = 2.5.
     */
    private static final double medianInner(double[] sub)
    {
        Arrays.sort(sub);
        // The low bit is zero exactly for even lengths.
        if ((sub.length & 1) == 0) {
            return (sub[sub.length / 2] + sub[sub.length / 2 - 1]) / 2;
        } else {
            return sub[sub.length / 2];
        }
    }

    public static final double median(double[] values)
    {
        if (values == null) {
            return Double.NaN;
        }
        return median(values, 0, values.length);
    }

    /**
     * Median over values[start, end), ignoring NaNs and out-of-range indices; returns NaN when
     * nothing is left, including for a range holding only NaNs.
     */
    public static final double median(double[] values, int start, int end)
    {
        double[] sub = subsetNoNaNs(values, start, end);
        if (sub.length == 0) {
            return Double.NaN;
        }
        return medianInner(sub);
    }

    public static final double mad(double[] values)
    {
        if (values  == null) {
            return Double.NaN;
        }
        return mad(values, 0, values.length);
    }

    /**
     * Median absolute deviation: the median of |x - median(x)| over the non-NaN entries of the
     * range. For {1,2,3,4,100} the median is 3 and the deviations {2,1,0,1,97} sort to
     * {0,1,1,2,97}, so the result is 1 and the outlier barely matters. The raw value is returned
     * with no scale constant.
     */
    public static final double mad(double[] values, int start, int end)
    {
        double[] sub = subsetNoNaNs(values, start, end);
        if (sub.length == 0) {
            return Double.NaN;
        }
        Arrays.sort(sub);
        double median = medianInner(sub);
        // Overwrites the private copy with absolute deviations, so the caller's array is
        // untouched; medianInner then sorts these deviations before taking their middle.
        for (int i = 0; i < sub.length; i++) {
            sub[i] = Math.abs(sub[i] - median);
        }
        Arrays.sort(sub);
        return medianInner(sub);
    }

    /**
     * Sample variance of values[start, end) with the n - 1 divisor, computed in a second pass
     * around the range mean; a one-element range divides by zero.
     */
    public static final double variance(double [] values,int start, int end)
    {
        double n = end - start;
        double v = 0;
        double mean = mean(values,start,end);
        for(int i=start;i<end;i++)
            v += (values[i] - mean) * (values[i] - mean);

        return v/(n - 1);
    }

    public static final double covariance(double [] values,double [] values2)
    {
        return covariance(values,values2,0, Math.min(values.length, values2.length));
    }

    /**
     * Sample covariance of the two arrays over the same index range, each centred on its own range
     * mean and divided by n - 1; both arrays must be at least end long. The two-argument overload
     * uses the shorter length, so extra entries in the longer array are ignored.
     */
    public static final double covariance(double [] values,double [] values2,int start, int end)
    {
        double n = end - start;
        double v = 0;
        double mean = mean(values,start,end);
        double v2 = mean(values2,start,end);
        for(int i=start;i<end;i++)
            v += (values[i] - mean) * (values2[i] - v2);

        return v/(n - 1);
    }

    /**
     * Least-squares fit y = a + m*x over [start, end), returned as {a, m}. The slope is
     * cov(x,y)/var(x), where the shared n - 1 divisors cancel, and the intercept makes the line
     * pass through both means. For x = {0,1,2} and y = {1,3,5}: cov = 2, var = 1, m = 2, a = 3 -
     * 2*1 = 1. A constant x gives var 0 and an infinite or NaN slope.
     */
    public static final double [] linearRegression(double [] x,double [] y,int start, int end)
    {
        double cov = covariance(x,y,start,end);
        double var = variance(x,start,end);
        double m = cov/var;

        double [] result = new double[2];
        result[0] = mean(y,start,end) - m *mean(x,start,end);
        result[1] = m;

        return result;
    }

    /**
     * Index of the largest value across all intervals of the region. Returns -1 for null input, or
     * when no visited element exceeds negative infinity, as with an empty region or only NaNs.
     * Each interval is clipped to the array, and its upper bound is exclusive in the loop. On ties
     * the earliest visited index wins because the comparison is strict.
     */
    public static final int argmax(double [] values, Region region)
    {
        if(values == null || region == null)
            return -1;

        double val = Double.NEGATIVE_INFINITY;
        int positionIndice = -1;

        for(Interval interval : region)
        {
            for(int i = Math.max(interval.getFirstPos().getMin(),0);i<Math.min(interval.getLastPos().getMax(),values.length);i++)
                if(values[i] > val)
                {
                    positionIndice = i;
                    val = values[i];
                }
        }

        return positionIndice;
    }

    /**
     * Index of the first largest value in values[start, end). The guard rejects a negative start,
     * an end before start and an end beyond the array. Seeding with values[start] makes an
     * all-negative-infinity range return start, and NaN entries never win the strict comparison.
     */
    public static final int argmax(double [] values, int start, int end)
    {
        if(end - start <  0 || start < 0 || values.length < end)
            throw new IllegalArgumentException();
        double val = values[start];
        int positionIndice = start;

        for(int i=start+1;i<end;i++)
            if(values[i] > val)
            {
                positionIndice = i;
                val = values[i];
            }

        return positionIndice;
    }

    public static final int argmax(double [] values, int start)
    {
        return argmax(values,start,values.length);
    }

    public static final int argmax(double [] values)
    {
        return argmax(values,0,values.length);
    }

    /**
     * Integer counterpart of the region argmax. A seed of Integer.MIN_VALUE alone could never
     * select an element equal to it, so the positionIndice == -1 test takes the first visited
     * index as the initial candidate. After that, -1 means null input or that no index was
     * visited.
     */
    public static final int argmax(int [] values, Region region)
    {
        if(values == null || region == null)
            return -1;

        int val = Integer.MIN_VALUE;
        int positionIndice = -1;

        for(Interval interval : region)
        {
            for(int i = Math.max(interval.getFirstPos().getMin(),0);i<Math.min(interval.getLastPos().getMax(),values.length);i++)
                if(positionIndice == -1 || values[i] > val)
                {
                    positionIndice = i;
                    val = values[i];
                }
        }

        return positionIndice;
    }

    /**
     * Integer argmax over [start, end), seeded with values[start] and keeping the first of equal
     * maxima. There is no argument check, so out-of-range indices fail on the array access itself.
     */
    public static final int argmax(int [] values, int start, int end)
    {
        int val = values[start];
        int positionIndice = start;

        for(int i=start+1;i<end;i++)
            if(values[i] > val)
            {
                positionIndice = i;
                val = values[i];
            }

        return positionIndice;
    }

    public static final int argmax(int [] values, int start)
    {
        return argmax(values,start,values.length);
    }

    public static final int argmax(int [] values)
    {
        return argmax(values,0,values.length);
    }

    /**
     * Largest value in values[start, end); an empty range returns negative infinity, and NaN
     * entries are passed over because comparisons with NaN are false.
     */
    public static final double max(double [] values,int start, int end)
    {
        double val = Double.NEGATIVE_INFINITY;
        for(int i=start;i<end;i++)
            if(values[i] > val)
            {
                val = values[i];
            }

        return val;
    }

    public static final int max(int [] values)
    {
        return max(values,0, values.length);
    }

    /**
     * An empty range returns Integer.MIN_VALUE.
     */
    public static final int max(int [] values,int start, int end)
    {
        int val = Integer.MIN_VALUE;
        for(int i=start;i<end;i++)
            if(values[i] > val)
            {
                val = values[i];
            }

        return val;
    }

    public static final double max(double [] values)
    {
        return max(values,0, values.length);
    }

    /**
     * Smallest value in the range. The seed is Double.MAX_VALUE rather than positive infinity, so
     * an empty range, or one holding only NaN or positive infinity, returns Double.MAX_VALUE.
     */
    public static final double min(double [] values,int start, int end)
    {
        double val = Double.MAX_VALUE;
        for(int i=start;i<end;i++)
            if(values[i] < val)
            {
                val = values[i];
            }

        return val;
    }

    public static final double min(double [] values)
    {
        return min(values,0, values.length);
    }

    /**
     * Squared uncentred correlation, the squared cosine similarity (Σxy)² / (Σx²·Σy²), which lies
     * in [0, 1]. Squaring drops the sign, so {1,2} against {-2,-4} gives 1. No means are
     * subtracted, so a constant offset changes the result, and an all-zero vector gives 0/0 = NaN.
     */
    public static final double correlation(double[] v1,
                                           double[] v2)
    {
        // One combined test guards both failure kinds; the inner check then tells null input apart
        // from a length mismatch, so the message names which one occurred.
        if(v1 == null || v2 == null || v1.length != v2.length)
        {
            if(v1 == null || v2 == null)
            {
                throw new IllegalArgumentException("Null value passed");
            }
            throw new IllegalArgumentException("Different length: "
                                               + v1.length + " "
                                               + v2.length);
        }
        double xx = 0;
        double yy = 0;
        double xy = 0;
        for(int i = 0; i<v1.length; i++)
        {
            xx += v1[i] * v1[i];
            yy += v2[i] * v2[i];
            xy += v1[i] * v2[i];
        }
        //Ignoring sign.
        return xy*xy/xx/yy;

    }

    /**
     * @param v1
     * @param v2
     * @param start inclusive position to start correlating of.
     * @param end exclusive position to end correlating of.
     * @return Correlation value.
     */
    public static final double correlation(double[] v1,
                                           double[] v2, 
                                           int start,
                                           int end)
    {
        // end is checked against both lengths but start is not, so a negative start fails on the
        // array access inside the loop.
        if(v1 == null || v2 == null || v1.length < end || v2.length < end)
        {
            if(v1 == null || v2 == null)
            {
                throw new IllegalArgumentException("Null value passed");
            }
            throw new IllegalArgumentException("Out of bounds");
        }
        double xx = 0;
        double yy = 0;
        double xy = 0;
        for(int i = start; i<end; i++)
        {
            xx += v1[i] * v1[i];
            yy += v2[i] * v2[i];
            xy += v1[i] * v2[i];
        }
        //Ignoring sign.
        return xy*xy/xx/yy;

    }

    /**
     * Gives out a sum of corresponding fields.
     */
    public static final double [] add(double [] v1, double [] v2)
    {
        // The same check is repeated in the three-argument add; doing it here throws before the
        // result array is allocated.
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("vectors don't have same length");
        }

        double [] result = new double[v1.length];
        add(v1,v2,result);
        return result;
    }

    public static final double [] square(double [] v)
    {
        double [] result = new double[v.length];
        for(int i=0;i<v.length;i++)
            result[i] = v[i]*v[i];

        return result;
    }

    /**
     * Writes v1[i] + v2[i] into dest and returns dest, which must be at least v1.length long. dest
     * may be v1 or v2 itself, since each index is read before it is written.
     */
    public static final double [] add(double [] v1, double [] v2, double [] dest)
    {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("vectors don't have same length");
        }

        for(int i=0;i<v1.length;i++) {
            dest[i] = v1[i] + v2[i];
        }

        return dest;
    }

    /**
     * Adds a to all elements of v.
     */
    public static final void add(double [] v, double a, int start, int end)
    {
        // Adds a to v[start, end) in place; nothing is returned.
        for(int i=start;i < end;i++) {
            v[i] += a;
        }
    }

    /**
     * Gives out a hadamard product. ie. element by element multiplication.
     * Example:v[i] = v1[i]*v2[i].
     */
    public static final double [] mul(double [] v1, double [] v2)
    {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("vectors don't have same length");
        }

        double [] result = new double[v1.length];
        mul(v1,v2,result);
        return result;
    }

    /**
     * As with add, result may alias an input because element i is read and then written at the
     * same index.
     */
    public static double [] mul(double [] v1, double [] v2, double [] result)
    {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("vectors don't have same length: " + v1.length + " " + v2.length);
        }

        for(int i=0;i<v1.length;i++) {
            result[i] = v1[i]*v2[i];
        }

        return result;
    }

    /**
     * Gives out a difference between corresponding fields.
     */    
    public static double [] sub(double [] v1, double [] v2)
    {
        if (v1.length != v2.length)
        {
            throw new IllegalArgumentException("vectors don't have same length");
        }

        double [] result = new double[v1.length];
        sub(v1,v2,result);
        return result;
    }

    /**
     * dest may be v1 or v2 for in-place subtraction; entries of dest beyond v1.length are left
     * unchanged.
     */
    public static double [] sub(double [] v1, double [] v2, double [] dest)
    {
        if (v1.length != v2.length)
        {
            throw new IllegalArgumentException("vectors don't have same length");
        }

        for(int i=0;i<v1.length;i++)
        {
            dest[i] = v1[i] - v2[i];
        }

        return dest;
    }

    /**
     *  Sums the elements of a vector.
     */
    public static double sum(double [] v)
    {
        return sum(v,0,v.length);
    }

    /**
     * Plain left-to-right summation with no compensation, so long arrays of mixed magnitude can
     * lose low-order bits.
     */
    public static double sum(double [] v, int start, int end)
    {
        double sum = 0;
        for(int i=start;i<end;i++)
        {
            sum += v[i];
        }

        return sum;
    }

    /**
     * p-norm (Σ|v_i|^p)^(1/p) over [start, end). Infinite p is handled first as the largest
     * absolute value, so it escapes the p < 1 rejection. For {3, -4}, p = 2 gives 5, p = 1 gives 7
     * and p = infinity gives 4. An empty range gives 0.
     */
    public static double pNorm(double [] v, int start, int end, double p)
    {
        if(p ==  Double.POSITIVE_INFINITY)
        {
            double val = 0;
            for(int i=start;i<end;i++)
            {
                double d = Math.abs(v[i]);
                if(d > val)
                {
                    val = d;
                }
            }
            return val;
        }
        if (p < 1) {
            throw new IllegalArgumentException("Cannot calculate p-norm with p<1");
        }

        double sum = 0;
        for(int i=start;i<end;i++)
        {
            sum += Math.pow(Math.abs(v[i]),p);
        }
        return Math.pow(sum,1.0/p);
    }

    /**
     *  Multiplies the elements of a vector.
     */
    public static double prod(double [] v)
    {
        return prod(v,0,v.length);
    }

    /**
     * Product of v[start, end); an empty range gives the multiplicative identity 1.
     */
    public static double prod(double [] v,int start, int end)
    {
        double sum = 1;
        for(int i=start;i<end;i++)
        {
            sum *= v[i];
        }

        return sum;
    }

    /**
     * Accumulates in a double, so the total cannot wrap around the way the int sum in sumI can.
     */
    public static double sum(int [] values)
    {
        double sum = 0;
        for(int v : values)
        {
            sum += v;
        }

        return sum;
    }

    /**
     * Integer sum; totals beyond Integer.MAX_VALUE wrap around silently under Java int arithmetic.
     */
    public static int sumI(int [] values)
    {
        int sum = 0;
        for(int v : values)
        {
            sum += v;
        }

        return sum;
    }

    /**Modifies A*/

    public static double [] [] divideMatrix(double [] [] A, double divisor)
    {
        // Scales every entry in place by the reciprocal and returns A itself. Rows may differ in
        // length because each row's own length bounds the inner loop.
        double d = 1.0/divisor;
        for(int i=0;i<A.length;i++)
            for (int j = 0; j < A[i].length; j++) {
                A[i][j] = A[i][j]*d;
            }

        return A;
    }

    public static double [] divideVector(double [] A, double d)
    {

        // Passes 1/d to multiplyVector, so A is modified in place; d = 0 turns finite nonzero
        // entries into infinities and zeros into NaN.
        return multiplyVector(A, 0, A.length, 1/d);

    }

    public static double [] multiplyVector(double [] A, double d)
    {

        return multiplyVector(A, 0, A.length, d);

    }

    /**
     * Divides a part of A by d.
     *
     * @param start inclusive
     * @param end exclusive
     *
     * @return A after modification(It modifies the content)
     */
    public static double [] divideVector(double [] A, int start, int end, double d)
    {
        // Divides by taking one reciprocal and then multiplying, which can differ from true
        // division in the last bit.
        d = 1/d;
        for(int i=start;i<end;i++)
            A[i] = A[i]*d;

        return A;
    }


    /**
     * Multiples a part of A by d.
     *
     * @param start inclusive
     * @param end exclusive
     *
     * @return A after modification(It modifies the content)
     */
    public static double [] multiplyVector(double [] A, int start, int end, double d)
    {
        for(int i=start;i<end;i++)
            A[i] = A[i]*d;

        return A;
    }

   /*
    * Inner dot product of two vectors.
    */
    public static double dot(double [] a, double [] b)
    {
        // Rejects null or mismatched lengths before summing a[i]*b[i]; two empty arrays give 0.
        if (a == null || b == null || a.length != b.length)
        {
            throw new IllegalArgumentException("Incompatible dimensions");
        }

        double retVal = 0;
        for(int i=0;i<a.length;i++)
        {
            retVal += a[i] * b[i];
        }

        return retVal;
    }

    /**
     * Integer variant of the squared uncentred correlation. Entries are widened to double before
     * multiplying, so products of large ints cannot overflow.
     */
    public static double correlation(int [] v1, int [] v2)
    {
        if(v1 == null || v2 == null || v1.length != v2.length)
            throw new IllegalArgumentException();

        double corr = 0, xx = 0, xy = 0, yy = 0;

        int end = v1.length;
        for (int i = 0; i < end; i++) {
            double a = v1[i];
            double b = v2[i];
            xx += a*a;
            yy += b*b;
            xy += a*b;
        }
        //sign ignored
        return xy*xy/xx/yy;
    }



    /**
     * Reverses a in place by swapping mirrored pairs up to the midpoint; for an odd length the
     * middle element stays where it is.
     */
    public static void reverse(int [] a)
    {
        for (int i = 0; i < a.length/2; i++)
        {
            int temp = a[i];
            a[i] = a[a.length - 1 - i];
            a[a.length - 1 - i] = temp;
        }
    }


    public static double [] normalize(double [] v)
    {
        // Scales to unit Euclidean length, in place.
        return normalize(v,2);
    }

    /**
     * Normalizes the vector such that its p-norm is 1.
     * @param v
     * @param pNorm
     * @return v
     */
    public static double [] normalize(double [] v,double pNorm)
    {
        double sum = pNorm(v,0,v.length,pNorm);
        // Double.MIN_VALUE is the smallest positive double, so this branch catches a zero norm
        // (all entries zero) and writes zeros instead of computing 0/0.
        if (sum <= Double.MIN_VALUE){
            Arrays.fill(v,0);
            return v;
        }
        // With p = 2, {3,4} has norm 5 and becomes {0.6, 0.8}.
        for (int i = 0; i < v.length; i++)
        {
            v[i] = v[i]/sum;
        }
        return v;
    }


    /**
     * Square root of the sum of squared entries; a null or zero-row matrix gives 0. The column
     * count comes from the first row, so every row must be at least that long.
     */
    public static final double frobeniusNorm(double[][] m)
    {
        double sum = 0;
        if(m == null || m.length==0)
            return sum;

        for(double [] r : m)
            for(int i=0;i<m[0].length;i++)
                sum += r[i]*r[i];

        return Math.sqrt(sum);
    }

    /**
     * Normalizes the array by dividing with the sum of a part of it.
     */
    public static double [] normalizeOnSubset(double [] values, int start, int end)
    {
        // The divisor is the sum of the sub-range, but every element of the array is divided. For
        // {1,1,2} with range [0,2) the sum is 2 and the result is {0.5,0.5,1}. A zero sum yields
        // infinities or NaN.
        double sum = sum(values,start,end);

        for (int i = 0; i < values.length; i++)
        {
           values[i] = values[i]/sum;
        }

        return values;
    }

    /**
     * In-place translation by c. Shifted out values are set to constant.
     */
    public static double [] translate(double [] values, int c, double constant)
    {
        // A shift at least as long as the array moves every value out, so the whole array becomes
        // constant.
        if(Math.abs(c) >= values.length)
        {
            Arrays.fill(values,constant);
            return values;
        }

        // A positive c shifts toward higher indices: {a,b,c,d} with c = 1 becomes {k,a,b,c}.
        // System.arraycopy handles overlapping ranges within one array correctly, so no temporary
        // buffer is needed.
        if(c > 0)
        {
            System.arraycopy(values,0,values,c,values.length - c);
            Arrays.fill(values, 0, c, constant);
            return values;
        }

        // A negative c shifts toward lower indices: {a,b,c,d} with c = -1 becomes {b,c,d,k}. c = 0
        // falls through with the array unchanged.
        if(c < 0)
        {
            System.arraycopy(values, -c, values, 0, values.length + c);
            Arrays.fill(values, values.length + c, values.length, constant);
        }

        return values;
    }

    /**
     * Root mean square difference; for {0,0} and {3,4} it is sqrt((9+16)/2) ≈ 3.54. Empty arrays
     * give 0/0 = NaN.
     */
    public static double getRMSD(double [] v1,double [] v2)
    {
        if (v1 == null || v2 == null || v1.length != v2.length)
            throw new IllegalArgumentException("Wrong dimensions");
        int N = v1.length;
        double score = 0;
        for(int i=0;i<N;i++)
            score += (v2[i] - v1[i])*(v2[i] - v1[i]);

        return Math.sqrt(score/N);
    }

    /**
        Weighted RMSD = sqrt( sum_i w(i)( v2(i) - v1(i) )^2 / sum_i w(i) )
     */
    public static double getRMSD(double [] v1,double [] v2, double [] w)
    {
        if (v1 == null || v2 == null || w == null || v1.length != v2.length || v1.length != w.length)
        {
            throw new IllegalArgumentException("Wrong dimensions");
        }

        int N = v1.length;
        double score = 0;
        for(int i=0;i<N;i++)
        {
            score += w[i]*(v2[i] - v1[i])*(v2[i] - v1[i]);
        }

        // Dividing by the weight total normalises the weights, so doubling every weight leaves the
        // result unchanged. A zero total divides by zero.
        return Math.sqrt(score/sum(w));

    }

    /**
     * Index of the first strictly largest entry. The running maximum starts at 0, so only positive
     * entries count: {0,-3} and an empty array both return -1, while {2,5,5} returns 1.
     */
    public static int getMaxIndex(int [] v)
    {
        int max = 0;
        int index = -1;

        for (int i = 0; i < v.length; i++)
        {
            if (v[i] > max)
            {
                max = v[i];
                index = i;
            }
        }
        return index;
    }

    public static double [] toDoubleArray(int ... elements)
    {
        // Widening copy. Every int converts to double exactly.
        double [] result = new double[elements.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (double) elements[i];
        }

        return result;
    }

    public static double [] toDoubleArray(long ... elements)
    {
        // Long values beyond 2^53 in magnitude may lose precision when converted to double.
        double [] result = new double[elements.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (double) elements[i];
        }

        return result;
    }

    public static double [] toDoubleArray(Collection<? extends Number> list)
    {
        // Copies in iteration order, sized from size() up front, so the collection must not change
        // during the copy.
        double [] elements = new double[list.size()];
        Iterator<? extends Number> it = list.iterator();
        for(int i=0;i<elements.length;i++)
            elements[i] = it.next().doubleValue();

        return elements;
    }

    public static long [] toLongArray(Collection<? extends Number> list)
    {
        long [] elements = new long[list.size()];
        Iterator<? extends Number> it = list.iterator();
        // longValue() truncates fractional Double and Float values toward zero.
        for(int i=0;i<elements.length;i++)
            elements[i] = it.next().longValue();

        return elements;
    }


    /**
     * Stacks the vectors as rows in iteration order. The rows are the same array objects as in the
     * collection, not copies, so later writes through either are shared. Null or empty input gives
     * a 0x0 array.
     */
    public static double [] [] toMatrix(Collection<double []> vectors)
    {
        if(vectors == null || vectors.isEmpty())
            return new double[0][0];

        Iterator<double []> steps = vectors.iterator();
        double [] next = steps.next();

        // The preallocated rows, sized by the first vector, are replaced below, so vectors of
        // other lengths keep their own length and the result can be ragged.
        double [] [] result = new double[vectors.size()][next.length];
        // Stores every element except the last while advancing the iterator; the final one is
        // stored after the loop, so next() is never called past the end.
        for(int i=0;i< vectors.size() - 1;i++)
        {
            result[i] = next;
            next = steps.next();
        }

        result[result.length - 1] = next;
        
        return result;
    }

    public static double [] [] toMatrix(Iterator< double [] > iter) {
        // Collects the iterator with CreateList.from and reuses the collection version, which
        // needs the element count before filling.
        return toMatrix(CreateList.<double []>from(iter));
    }

    public static double [] getConstantVector(double constant, int size)
    {
        // Size zero gives an empty array; a negative size throws NegativeArraySizeException.
        double [] result = new double[size];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = constant;
        }

        return result;
    }

    public static double [] getSeries(double start, int size)
    {
        // Consecutive values start, start+1 and so on; getSeries(2.5, 3) is {2.5, 3.5, 4.5}.
        double [] result = new double[size];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = start + i;
        }
        return result;
    }

    /**
     * Log of v in base w.
     */
    public static final double log(double v, double w)
    {
        // Changes the base through natural logs: log(8, 2) = 3. A base of 1 divides by zero.
        return Math.log(v)/Math.log(w);
    }

    /**
     * Smallest power of two not less than v, for 1 ≤ v ≤ 2^30. Decrementing first keeps exact
     * powers unchanged, the shifts copy the highest set bit into every lower bit, and the
     * increment carries into the next power. For 5: 4 is 100, smearing gives 111 = 7, and adding
     * one gives 8. For 8: 7 stays 7, giving 8. An input of 0 becomes -1, stays all ones, and
     * returns 0.
     */
    public static final int nextPowerOfTwo(int v) {
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;
        return v;
    }
    /**
     * Fills vector symmetric around index. <pre>
     *  if( target >= index)
     *    fill(index,target] = symmetric(index,target]
     *  else
     *   fill[target,index) = symmetric[target,index)
     *</pre>
     * */
    public static final void fillSymmetric(double[] space, int index, int target)
    {
        if (target >= index)
        {
            // Walks from target toward index, copying mirror values. With index 5 and target 7,
            // space[7] = space[3] and then space[6] = space[4]. 2*index - target must stay inside
            // the array.
            for (int j = target; j > index; j--)
            {
                space[j] = space[2*index-j];
            }
        }
        else
        {
            // The left side mirrors the right: index 5 and target 3 set space[3] = space[7] and
            // space[4] = space[6]. The element at index itself is never written.
            for (int j = target; j < index; j++)
            {
                space[j] = space[2*index-j];
            }
        }
    }

    /**
     * Fills vector anti-symmetric around the value at index. <pre>
     *  if( target >= index)
     *    fill(index,target] = -symmetric(index,target]
     *  else
     *   fill[target,index) = -symmetric[target,index)
     *</pre>
     * */
    public static final void fillAntisymmetric(double[] space, int index, int target)
    {
        if (target >= index)
        {
            for (int j = target; j > index; j--)
            {
                // Point reflection through (index, space[index]), so the new value is
                // 2*space[index] - space[2*index - j]. With space[index] = 1 and a mirror value of
                // 3, the filled value is -1.
                space[j] = space[index] - (space[2*index-j]-space[index]);
            }
        }
        else
        {
            for (int j = target; j < index; j++)
            {
                space[j] = space[index]- (space[2*index-j]-space[index]);
            }
        }
    }

    /**
     * Multiplies polynomials stored as coefficient arrays, lowest degree first, by discrete
     * convolution into an array of length a.length + b.length - 1. For (1 + x)(1 + x), {1,1} times
     * {1,1} gives {1,2,1}.
     */
    public static final double [] polyMul(double [] a, double [] b)
    {
        double [] result = new double[a.length + b.length - 1];
        for(int i=0;i<a.length;i++)
            for(int j=0;j<b.length;j++)
                result[i + j] += a[i]*b[j];

        return result;

    }



    public static final void swap(double[] v, int i, int j)
    {
        // Exchanges v[i] and v[j] in place; i == j leaves v unchanged.
        double a = v[i];
        v[i] = v[j];
        v[j] = a;
    }

    /**
     * Removes trailing elements equal to trimmedValue at the end of the array.
     *
     * @return a trimmed copy of the array.
     */
    public static final int [] trimRight(int [] values,int trimmedValue)
    {
        // Scans back from the end while the last kept element equals trimmedValue. Trimming 0 from
        // {1,2,0,0} gives {1,2}, and an array holding only that value gives an empty copy. The
        // input is never modified.
        int j = values.length;
        while (j > 0 && values[j-1] == trimmedValue){
            j--;
        }

        return Arrays.copyOf(values, j);
    }

    /**
     * Column vector of row averages. Each row's entries are summed in its output cell, which
     * relies on a new SimpleMatrix starting at zero, and then divided by the column count. A
     * matrix with no columns gives 0/0 = NaN per row.
     */
    public static Matrix rowMean(Matrix in)
    {
        Matrix out = new SimpleMatrix(in.numRows(),1);
        for(int r =0;r<in.numRows();r++)
        {
            for(int c=0;c<in.numColumns();c++)
            {               
               out.setEntry(r,0,out.getEntry(r,0) + in.getEntry(r,c));
            }
            out.setEntry(r,0,out.getEntry(r,0) / in.numColumns());
        }

        return out;
    }

    public static Matrix colMean(Matrix in)
    {
        // Row vector of column averages: all rows are summed into the single output row first,
        // then each column is divided once by the row count.
        Matrix out = new SimpleMatrix(1,in.numColumns());
        for(int r =0;r<in.numRows();r++)
            for(int c=0;c<in.numColumns();c++)
            {
               out.setEntry(0,c,out.getEntry(0,c) + in.getEntry(r,c));
            }
        for(int c=0;c<in.numColumns();c++)
        {
           out.setEntry(0,c,out.getEntry(0,c) / in.numRows());
        }

        return out;
    }

    /**
     * Adds an independent draw from N(mu, sigma²) to each entry in place, made by scaling and
     * shifting random.nextGaussian(). A seeded Random therefore gives repeatable noise.
     */
    public static final void addGaussianNoise(double[] values, double mu, double sigma, Random random) {
        for (int i = 0; i < values.length; i++) {
            double next = random.nextGaussian();
            values[i] += mu + sigma * next;
        }
    }

    /**
     * Column means of a rectangular array. The column count comes from the first row, so every row
     * must be at least that long.
     */
    public static final double[] colMean(double[][] values)
    {
        if (values.length == 0) {
            throw new IllegalArgumentException("Empty matrix!");
        }
        int rows = values.length;
        int cols = values[0].length;

        double[] means = new double[cols];
        for (int col = 0; col < cols; col++) {

            for (int row = 0; row < rows; row++) {
                means[col] += values[row][col];
            }
            means[col] /= rows;
        }
        return means;
    }

    public static final double[] colMean(Iterable<double[]> iterable)
    {
        return colMean(iterable.iterator());
    }

    /**
     * Streams the rows once, summing into means and counting rows, so the data need not be held in
     * memory. The first row fixes the column count; later rows must be at least that long, and any
     * extra entries are ignored. A null or exhausted iterator is rejected.
     */
    public static final double[] colMean(Iterator<double[]> iterator)
    {
        if (iterator == null || !iterator.hasNext()) {
            throw new IllegalArgumentException("Empty matrix!");
        }
        double[] values = iterator.next();

        int cols = values.length;

        double[] means = new double[cols];
        for (int col = 0; col < cols; col++) {
            means[col] += values[col];
        }
        int rows = 1;
        while (iterator.hasNext()) {
            rows++;
            values = iterator.next();
            for (int col = 0; col < cols; col++) {
                means[col] += values[col];
            }
        }

        for (int col = 0; col < cols; col++) {
            means[col] /= rows;
        }
        return means;
    }

    /**
     * Profile summary saves information of minimum, variance, average and maximum of every
     * column.
     * @param values
     * @return double [5][values[0].length];
     * <pre>
     * {
     *     {min},
     *     {average + variance},
     *     {average},
     *     {average + variance},
     *     {max}
     * }
     * </pre>
     */
    public static double[][] profileSummary(double[][] values)
    {
        if (values.length == 0) {
            throw new IllegalArgumentException("Empty matrix!");
        }

        int rows = values.length;
        int cols = values[0].length;

        // Row indices into summary: 0 holds minima, 4 maxima and 2 the sums, later averages. Index
        // 1, named variance, first collects sums of squares.
        final int total_max = 4, total_average_variance =3,
                total_average=2, total_min = 1, 
                variance= 1, min = 0;
        double[][] summary = new double[5][cols];
        for (int col = 0; col < cols; col++) {
            // The extremes start at ±Double.MAX_VALUE, so any finite value replaces them.
            summary[min][col] = Double.MAX_VALUE;
            summary[ total_max][col] = -Double.MAX_VALUE;
            for (int row = 0; row < rows; row++) {
                summary[total_average][col] += values[row][col];
                summary[variance][col] += values[row][col]*values[row][col];
                if (values[row][col] > summary[total_max][col]) {
                    summary[total_max][col] = values[row][col];
                }
                if (values[row][col] < summary[min][col]) {
                    summary[min][col] = values[row][col];
                }
            }
            // Sample variance from running sums, (Σx² - (Σx)²/n)/(n - 1). For the column {1,2,3},
            // Σx² = 14 and (Σx)²/n = 12, giving 2/2 = 1. A single row makes n - 1 zero.
            summary[variance][col] = 1.0/(rows-1)*(summary[variance][col] - summary[total_average][col]*summary[total_average][col]/rows)/*Bessel's correction. Who invents theese?*/;
            summary[total_average][col] /= rows;

            // After these two assignments rows 1 and 3 both hold average plus variance, matching
            // the documented layout {min, avg+var, avg, avg+var, max}. For the column {1,2,3} that
            // is {1, 3, 2, 3, 3}.
            summary[total_average_variance][col] = summary[total_average][col] + summary[variance][col];
            summary[variance][col] = summary[total_average][col] + summary[variance][col];
        }
        return summary;
    }

    /**
     * Copies src into dest entry by entry after checking the dimensions; the column count is
     * compared only with the first row's length.
     */
    public static void setEntries(Matrix dest, double[][] src) {
        if (dest.numRows() != src.length || src.length == 0 || 
            dest.numColumns() != src[0].length) {
            throw new IllegalArgumentException("Matrix should be of the same size");
        }
        for (int row = 0; row < dest.numRows(); row++) {
            for (int col = 0; col < dest.numColumns(); col++) {
                dest.setEntry(row, col, src[row][col]);
            }
        }
    }

    /**
     * Sample covariance matrix of the columns, treating rows as observations, from the one-pass
     * identity cov(i,j) = (Σ x_i·x_j - n·m_i·m_j)/(n - 1). The code divides the raw sum by n - 1
     * and then subtracts n/(n - 1)·m_i·m_j, which is the same value. For rows {1,2} and {3,4} the
     * means are 2 and 3, and cov(0,0) = 10 - 2·4 = 2.
     */
    public static double[][] covarianceMatrix(double[][] values)
    {
        if (values.length == 0) {
            throw new IllegalArgumentException("Empty matrix!");
        }
        int rows = values.length;
        int cols = values[0].length;

        double[] means = new double[cols];
        for (int col = 0; col < cols; col++) {

            for (int row = 0; row < rows; row++) {
                means[col] += values[row][col];
            }
            means[col] /= rows;
        }
        double mTimesM = rows/(rows-1.0);
        double[][] covariance = new double [cols][cols];
        for (int i = 0; i < cols; i++) {
            // j ≤ i covers the diagonal and the lower triangle, and the mirror assignment fills
            // the upper triangle, so each pair is summed once.
            for (int j = 0; j <= i; j++) {
                for (int row = 0; row < rows; row++) {
                    covariance[i][j] += values[row][i]*values[row][j];
                }
                covariance[i][j] /= (rows-1);
                covariance[i][j] -= mTimesM*means[i]*means[j];
                covariance[j][i] = covariance[i][j];
            }
        }

        return covariance;
    }

    public static final double[][] covarianceMatrix(Iterable<double[]> iterable)
    {
        return covarianceMatrix(iterable.iterator());
    }

    /**
     * Streaming form of the same identity: one pass accumulates the means and the lower-triangle
     * cross products, so rows are not stored. It returns null rather than throwing when there is
     * no row. The first row fixes the dimension, and a single row makes n - 1 zero.
     */
    public static final double[][] covarianceMatrix(Iterator<double[]> iterator)
    {
        if (iterator == null || !iterator.hasNext()) {
            return null;
        }
        double[] v;
        v = iterator.next();
        int dim = v.length;
        double [] [] cov = new double[dim][dim];
        double [] means = new double[dim];
        int rows = 0;
            // A do-while so that the row already taken from the iterator is processed before
            // hasNext is checked.
            do {
                rows++;

                for (int i = 0; i < dim; i++)
                {
                    means[i] += v[i];
                    for (int j = 0; j <= i; j++) {
                        cov[i][j] += v[i]*v[j];
                    }
                }
                if (!iterator.hasNext()) {
                    break;
                }
                v = iterator.next();
            } while (true);

        double mTimesM = rows/(rows-1.0);
        for (int i = 0; i < dim; i++) {
            means[i] /= rows;
        }
            for (int i = 0; i < dim; i++) {
                for (int j = 0; j <= i; j++) {
                    cov[i][j] /= (rows-1);
                    cov[i][j] -= mTimesM*means[i]*means[j];
                    cov[j][i] = cov[i][j];
                }
            }

        return cov;
    }

    /**
     * Averages source values around points in the destination. Space of source x is 0 to original.length and space of destination x is 0 to result.length
     * and pixel center 0.5
     *
     */
    public static void binAverage(double[] source,int sourceOffset,int sourceLength, double[] destination,int destOffset ,int destLength)
    {

        // The same array cannot serve as both, because the first branch zero-fills the destination
        // range while the source is still to be read.
        if(source == destination)
            throw new IllegalArgumentException("Source should be different from destination");

        // Downsampling. Source sample i covers [i, i+1) and destination bin j covers [j·ratio,
        // (j+1)·ratio) in source units, so pos is the right edge of the current bin. A sample
        // lying across that edge is split between the two bins by the fraction on each side, and
        // the sums are finally divided by ratio to become averages.
        if( sourceLength >= destLength)
        {
            double ratio =(double)sourceLength/destLength;
            double pos =ratio;             
            Arrays.fill(destination, destOffset, destOffset+destLength,0);
            int j = 0;
            // The last source sample is left to the statement after the loop, so j never steps
            // past the last bin. With 4 values and 2 bins (ratio 2), bin 0 gets s0 + s1 and bin 1
            // gets 0·s1 + s2 + s3, so after dividing by 2 the result is {(s0+s1)/2, (s2+s3)/2}.
            for(int i=0;i<sourceLength-1;i++)
            {
                if(i +  1 >= pos)
                {
                    destination[destOffset+j] += (pos-i)*source[sourceOffset+i];
                    j++;
                    destination[destOffset+j] += (1 - pos + i)*source[sourceOffset+i];
                    pos += ratio;
                }
                else
                {
                    destination[destOffset+j] += source[sourceOffset+i];
                }
            }

            destination[destOffset+destLength-1] +=source[sourceOffset+sourceLength-1];

            for(int i=0;i<destLength;i++)
                destination[destOffset+i] /= ratio;
        }
        else
        {
            // Upsampling. nextPos is the right edge of the current source sample in destination
            // units, and the sample's value is spread over the bins it covers, weighted by the
            // fraction covered. Each bin's weights add to 1, so no division follows. This branch
            // does not zero-fill, so values are added to whatever the destination range already
            // holds. Two values into four bins give {v0, v0, v1, v1}.
            int j = 0;
            double ratio =(double)destLength/sourceLength;
            double nextPos = 0;
            for(int i=0;i<sourceLength;i++)
            {
                double value = source[sourceOffset+i];
                // Completes the bin left partly filled by the previous sample; the remaining width
                // is j + 1 - nextPos.
                destination[destOffset+j] += (j+1 - nextPos)*value;
                j++;
                nextPos += ratio;

                for(;j < (int)Math.floor(nextPos);j++)
                    destination[destOffset+j] += value;

                // Skips the partial bin after the last sample, when nextPos has reached
                // destLength.
                if(j < destLength)
                    destination[destOffset+j] += (nextPos - j)*value;                
            }
        }
    }

    public static final boolean isFinite(double d)
    {
        // False for NaN and for both infinities, true for every other value.
        if(Double.isNaN(d))
            return false;

        if(Double.isInfinite(d))
            return false;

        return true;
    }

    public static final boolean isFinite(double [] values)
    {
        // Stops at the first NaN or infinite entry; an empty array counts as finite.
        for(double value : values)
        {
            if(!isFinite(value))
            {
                return false;
            }
        }

        return true;
    }

    public static final boolean isFinite(double [] [] matrix)
    {
        for(double [] row : matrix)
        {
            if(!isFinite(row))
            {
                return false;
            }
        }

        return true;
    }

    public static final void replaceNaNs(double [] row, double value)
    {
        // A null row is ignored, and replacement happens in place.
        if(row == null)
            return ;
        for(int i=0;i<row.length;i++)
            if(Double.isNaN(row[i]))
                row[i] = value;
    }

    public static final void replaceNaNs(double [][] rows, double value)
    {
        // A null matrix is skipped, and null rows are skipped through the per-row call.
        if(rows == null)
            return ;
        for(double [] row : rows)
            replaceNaNs(row, value);
    }

    /**
     * Swap elements for indexes between start and end.
     * @param values
     * @param start inclusive
     * @param end exclusive
     */
    public static final void reverse(double[] values, int start, int end) {
        // Two indices move inward from both ends of [start, end) and swap until they meet. For
        // {1,2,3,4,5} with range [1,4) the result is {1,4,3,2,5}.
        for (int i = start, j = end - 1; i < j; i++, j--) {
            ArrayTools.swap(values, i, j);
        }
    }

    /**
     * Cumulative density function.
     * @param pdf
     * @param cdf
     * @return
     */
    public static double[] cdf(double[] pdf, double[] cdf) {
        // Writes the running sum of pdf into cdf, then divides by the final total so the last
        // entry is 1; {1,1,2} gives {0.25, 0.5, 1}. The pdf need not be normalised, and cdf must
        // be at least pdf.length long. An empty pdf throws on the first access, and a zero total
        // produces NaN.
        int n = pdf.length;
        cdf[0] = pdf[0];
        for (int i = 1; i < n; i++) {
            cdf[i] = cdf[i-1] + pdf[i];
        }
        return LinearAlgebra.divideVector(cdf, cdf[n-1]);
    }

    /**
     * Allocates its own cdf from integer counts; counts {2,2} give {0.5, 1}.
     */
    public static double[] cdf(int[] pdf) {
        int n = pdf.length;
        double[] cdf = new double[n];
        cdf[0] = pdf[0];
        for (int i = 1; i < n; i++) {
            cdf[i] = cdf[i-1] + pdf[i];
        }
        return LinearAlgebra.divideVector(cdf, cdf[n-1]);
    }

    /**
     * For a non-decreasing cdf, maps a probability to an index whose cumulative value is at least
     * sample. A negative binarySearch result encodes the insertion point p as -p - 1 and is
     * decoded here, and samples above the last entry are clamped to the last index. With cdf
     * {0.25, 0.5, 1}, sample 0.3 gives 1 and 0.25 gives 0. On an exact match among repeated
     * values, binarySearch may return any of them.
     */
    public static int cdfInv(double[] cdf, double sample)
    {
        int ret = Arrays.binarySearch(cdf, sample);

        if (ret < 0) {
            // Not found: convert to the insertion point
            ret = - ret - 1;
        }
        if (ret < 0) {
            return 0;
        }
        if (ret >= cdf.length) {
            ret = cdf.length - 1;
        }
        return ret;
    }

    public static int sampleCdf(double[] cdf, Random random) {
        // Inverse-transform sampling: a uniform value in [0, 1) goes through cdfInv, so index i is
        // drawn with probability about cdf[i] - cdf[i-1].
        return cdfInv(cdf, random.nextDouble());
    }

    /**
     * Computes vᵀAv as Σ_i v_i·(Σ_j A_ij·v_j), checking squareness only against the first row's
     * length. For v = {1,2} and the identity matrix the result is 1 + 4 = 5.
     */
    public static double quadraticForm(double[] vector, double[][] form) {
        if (vector == null || form == null || form.length == 0 || vector.length != form.length || form.length != form[0].length) {
            throw new IllegalArgumentException("Wrong dimensions");
        }
        double sum = 0;
        int n = vector.length;
        for (int i = 0; i < n; i++) {
            double s = 0;
            for (int j = 0; j < n; j++) {
                s += form[i][j] * vector[j];
            }
            sum += vector[i] * s;
        }
        return sum;
    }

    /**
     * Formats first part of the DoubleSource. Returns "[]" for a null or empty source or maxLength <= 0.
     * @param source
     * @param maxLength maximum length of the printed prefix.
     * @return A suitable presentation for debugging.
     */
    public static String toString(DoubleSource source, int maxLength) {
        if (source == null || source.length() == 0 || maxLength <= 0) {
            return "[]";
        }
        // Copies at most maxLength leading values into a buffer and formats each with two
        // decimals, appending ", ..." when the source is longer. A source {1,2,3,4} with maxLength
        // 3 gives "[1.00, 2.00, 3.00, ...]". The Formatter uses the default locale, so the decimal
        // separator can differ between systems.
        double[] valueBuffer = new double[Math.min(maxLength, source.length())];
        source.arrayCopy(0, valueBuffer, 0, valueBuffer.length);
        String format = "%.2f";
        String formatSep = ", ";
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format("[");
        formatter.format(format, valueBuffer[0]);
        for (int i = 1; i < valueBuffer.length; i++) {
            formatter.format(formatSep + format, valueBuffer[i]);
        }
        if (source.length() > maxLength) {
            formatter.format(formatSep + "...");
        }
        formatter.format("]");
        formatter.close();
        return builder.toString();
    }
}
