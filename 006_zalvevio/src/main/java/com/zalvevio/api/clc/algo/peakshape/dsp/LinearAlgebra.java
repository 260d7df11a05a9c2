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

public final class LinearAlgebra {

    public static final double mean(double[] x) {
        return mean(x, 0, x.length);
    }

    /**
     * Calculates the mean for a sub set of the values in the given array
     *
     * @param from inclusive start
     * @param to exclusive end
     */
    public static final double mean(double[] x, int from, int to) {

        double r = 0;
        for (int i = from; i < to; i++) {
            r += x[i];
        }
        // An empty range gives 0/0, which is NaN.
        return r / (to - from);
    }

    /**
     * Two passes: the first counts the kept values so the result can be sized exactly. A null
     * array gives an empty result, which callers turn into NaN.
     */
    private static final double[] subsetNoNaNs(double[] x, int from, int to) {

        if (x == null)
            return new double[0];

        int n = 0;
        for (int i = from; i < to; i++) {
            if (i >= 0 && i <= x.length && (!Double.isNaN(x[i]))) {
                n++;
            }
        }

        double[] r = new double[n];

        int k = 0;
        for (int i = from; i < to; i++) {
            if (i >= 0 && i <= x.length && (!Double.isNaN(x[i]))) {
                r[k++] = x[i];
            }
        }

        return r;
    }

    /**
     * Sorts its argument in place, so callers pass a copy. With an even count the two middle
     * values are averaged, so [1, 3, 2, 4] gives 2.5.
     */
    private static final double medianInner(double[] x) {
        Arrays.sort(x);
        return ((x.length & 1 ) == 0) ? (x[x.length / 2] + x[x.length / 2 - 1]) / 2 : x[x.length / 2];
    }

    public static final double median(double[] x) {
        if (x == null)
            return Double.NaN;

        return median(x, 0, x.length);
    }

    public static final double median(double[] x, int from, int to) {

        // NaN values are dropped into a new array, so the caller's array is not reordered.
        double[] t = subsetNoNaNs(x, from, to);

        if (t.length == 0)
            return Double.NaN;

        return medianInner(t);
    }

    public static final double mad(double[] x) {
        if (x == null)
            return Double.NaN;

        return mad(x, 0, x.length);
    }

    /**
     * Median absolute deviation, without any scale factor. For [1, 2, 3, 4, 100] the median is 3,
     * the deviations sort to [0, 1, 1, 2, 97], and the result is 1.
     */
    public static final double mad(double[] x, int from, int to) {

        double[] t = subsetNoNaNs(x, from, to);

        if (t.length == 0)
            return Double.NaN;

        Arrays.sort(t);
        double median = medianInner(t);
        for (int i = 0; i < t.length; i++)
            t[i] = Math.abs(t[i] - median);

        Arrays.sort(t);
        double mad = medianInner(t);
        return mad;
    }

    public static final double variance(double[] x, int from, int to) {
        double n = to - from;
        double mx = mean(x, from, to);

        double r = 0;
        for (int i = from; i < to; i++)
            r += ((x[i] - mx) * (x[i] - mx));

        // Sample variance. A single-element range gives 0/0, which is NaN.
        return r / (n - 1);
    }

    public static final double covariance(double[] x, double[] y) {
        // Only the common prefix of the two arrays is used.
        return covariance(x, y, 0, Math.min(x.length, y.length));
    }

    public static final double covariance(double[] x, double[] y, int from, int to) {
        double n = to - from;
        double mx = mean(x, from, to);
        double my = mean(y, from, to);

        double r = 0;
        for (int i = from; i < to; i++)
            r += (x[i] - mx) * (y[i] - my);

        return r / (n - 1);
    }

    /**
     * Calculates the linear regression on x/y data points
     *
     * @return the parameters in a double[2] {a,b} in y=a + b*x
     */
    public static final double[] linearRegression(double[] x, double[] y, int from, int to) {

        // The n - 1 divisors of covariance and variance cancel, so b is the least-squares slope.
        // For x [0, 1, 2] and y [1, 3, 5], b is 2 and a is 1.
        double b = covariance(x, y, from, to) / variance(x, from, to);
        double a = mean(y, from, to) - b * mean(x, from, to);
        return new double[]{a, b};
    }

    /**
     * Finds the index/position in the given array (x) for which the values are
     * highest in the loci of the given region
     */
    public static final int argmax(double[] x, Region region) {

        if (x == null || region == null)
            return -1;

        // Only values above -Infinity can win, so NaNs, an empty region or ranges outside the
        // array give -1. On ties the first index is kept.
        double maxV = Double.NEGATIVE_INFINITY;
        int maxI = -1;
        for (Interval ii : region) {
            // The interval end is used as an exclusive bound, and both ends are clipped to the
            // array.
            for (int i = Math.max(ii.getFirstPos().getMin(), 0); i < Math.min(ii.getLastPos().getMax(), x.length); i++)
                if (x[i] > maxV) {
                    maxI = i;
                    maxV = x[i];
                }
        }

        return maxI;
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest between from (inclusive) and to (exclusive)
     *
     */
    public static final int argmax(double[] x, int from, int to) {
        if (to - from < 0 || from < 0 || x.length < to)
            throw new IllegalArgumentException();

        // An empty range still reads x[from], so it returns from when from is less than x.length,
        // and throws when from equals x.length. If x[from] is NaN, no later value compares
        // greater, so from is returned.
        double maxV = x[from];
        int maxI = from;
        for (int i = from + 1; i < to; i++)
            if (x[i] > maxV) {
                maxI = i;
                maxV = x[i];
            }

        return maxI;
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest from the given start position to the end of the array
     *
     */
    public static final int argmax(double[] x, int from) {
        return argmax(x, from, x.length);
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest
     *
     */
    public static final int argmax(double[] x) {
        return argmax(x, 0, x.length);
    }

    /**
     * Finds the index/position in the given array (x) for which the values are
     * highest in the loci of the given region
     */
    public static final int argmax(int[] x, Region region) {

        if (x == null || region == null)
            return -1;

        int maxV = Integer.MIN_VALUE;
        int maxI = -1;
        for (Interval ii : region) {
            for (int i = Math.max(ii.getFirstPos().getMin(), 0); i < Math.min(ii.getLastPos().getMax(), x.length); i++)
                if (maxI == -1 || x[i] > maxV) {
                    maxI = i;
                    maxV = x[i];
                }
        }

        return maxI;
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest between from (inclusive) and to (exclusive)
     *
     */
    public static final int argmax(int[] x, int from, int to) {
        int maxV = x[from];
        int maxI = from;
        for (int i = from + 1; i < to; i++)
            if (x[i] > maxV) {
                maxI = i;
                maxV = x[i];
            }

        return maxI;
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest from the given start position to the end of the array
     *
     */
    public static final int argmax(int[] x, int from) {
        return argmax(x, from, x.length);
    }

    /**
     * Finds the index/position in the given array (x) for which the value is
     * highest
     *
     */
    public static final int argmax(int[] x) {
        return argmax(x, 0, x.length);
    }

    /**
     * Return the maximum of the values in the given array from a given start
     * position up to but excluding a given end position
     *
     */
    public static final double max(double[] x, int from, int to) {
        // An empty range returns negative infinity. NaN values never replace the running maximum.
        double maxV = Double.NEGATIVE_INFINITY;
        for (int i = from; i < to; i++)
            if (x[i] > maxV) {
                maxV = x[i];
            }

        return maxV;
    }

    /**
     * Return the maximum of the values in the given array
     *
     */
    public static final int max(int[] x) {
        return max(x, 0, x.length);
    }

    /**
     * Return the maximum of the values in the given array from a given start
     * position up to but excluding a given end position
     *
     */
    public static final int max(int[] x, int from, int to) {
        int maxV = Integer.MIN_VALUE;
        for (int i = from; i < to; i++)
            if (x[i] > maxV) {
                maxV = x[i];
            }

        return maxV;
    }

    /**
     * Return the maximum of the values in the given array
     *
     */
    public static final double max(double[] x) {
        return max(x, 0, x.length);
    }

    /**
     * Return the minimum of the values in the given array from a given start
     * position up to but excluding a given end position
     *
     */
    public static final double min(double[] x, int from, int to) {
        // An empty range returns Double.MAX_VALUE, not positive infinity.
        double minV = Double.MAX_VALUE;
        for (int i = from; i < to; i++)
            if (x[i] < minV) {
                minV = x[i];
            }

        return minV;
    }

    /**
     * Return the minimum of the values in the given array
     *
     */
    public static final double min(double[] x) {
        return min(x, 0, x.length);
    }

    /**
     * Returns the squared (uncentered) correlation between two double arrays
     *
     */
    public static final double correlation(double[] v1, double[] v2) {

        if (v1 == null || v2 == null)
            throw new IllegalArgumentException("Null value passed");

        if (v1.length != v2.length)
            throw new IllegalArgumentException("Different length: "
                    + v1.length + " " + v2.length);

        double r = 0;
        double x2 = 0;
        double y2 = 0;
        double xy = 0;
        double xi, yi;
        for (int i = 0; i < v1.length; i++) {
            xi = v1[i];
            yi = v2[i];
            x2 += (xi * xi);
            y2 += (yi * yi);
            xy += (xi * yi);
        }

        r = ((xy * xy) / x2) / y2;
        return r;
    }

    /**
     * Returns the squared (uncentered) correlation of two arrays from the
     * index from to (but not including) the index to
     *
     */
    public static final double correlation(double[] v1, double[] v2, int from, int to) {
        if (v1 == null || v2 == null)
            throw new IllegalArgumentException("Null value passed");

        // Only the upper bound is checked; from is used as given.
        if ((v1.length < to) || (v2.length < to))
            throw new IllegalArgumentException("Out of bounds");

        double r = 0;
        double x2 = 0;
        double y2 = 0;
        double xy = 0;
        double xi, yi;
        for (int i = from; i < to; i++) {
            xi = v1[i];
            yi = v2[i];
            x2 += (xi * xi);
            y2 += (yi * yi);
            xy += (xi * yi);
        }

        r = ((xy * xy) / x2) / y2;
        return r;
    }

    /**
     * Adds two vectors, generates a new array
     *
     */
    public static final double[] add(double[] v1, double[] v2) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length");

        double[] r = new double[v1.length];
        add(v1, v2, r);

        return r;
    }

    public static final double[] square(double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = v[i] * v[i];

        return r;
    }

    /**
     * Adds two vectors into a preallocated vector
     *
     */
    public static final double[] add(double[] v1, double[] v2, double[] r) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length");

        // r's length is not checked. Since each index is read before it is written, r may be v1 or
        // v2.
        for (int i = 0; i < v1.length; i++) {
            r[i] = v1[i] + v2[i];
        }
        return r;
    }

    /**
     * Adds the scalar val in-place to the elements between from (inclusive)
     * and to (exclusive)
     *
     */
    public static final void add(double[] data, double val, int from, int to) {
        for (int i = from; i < to; i++)
            data[i] += val;
    }

    /**
     * Generates a new vector - element by element multiplication (".*")
     *
     */
    public static final double[] mul(double[] v1, double[] v2) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length");

        double[] r = new double[v1.length];
        mul(v1, v2, r);
        return r;
    }

    /**
     * Element by element multiplies (".*") two vectors into a pre-allocated
     * vector
     *
     */
    public static double[] mul(double[] v1, double[] v2, double[] r) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length: " + v1.length + " " + v2.length);

        for (int i = 0; i < v1.length; i++) {
            r[i] = v1[i] * v2[i];
        }
        return r;
    }

    /**
     * Subtracts two vectors
     *
     */
    public static double[] sub(double[] v1, double[] v2) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length");

        double[] r = new double[v1.length];
        sub(v1, v2, r);

        return r;
    }

    /**
     * subtracts two vectors into a pre-allocated third
     *
     */
    public static double[] sub(double[] v1, double[] v2, double[] r) {
        if (v1.length != v2.length)
            throw new IllegalArgumentException("vectors don't have same length");

        for (int i = 0; i < v1.length; i++) {
            r[i] = v1[i] - v2[i];
        }
        return r;
    }

    /**
     * Calculates the sum of the elements in the given vector
     *
     */
    public static double sum(double[] data) {
        return sum(data, 0, data.length);
    }

    /**
     * Calculates the sum of the elements in the given vector between two
     * specified indices
     *
     */
    public static double sum(double[] data, int from, int to) {
        double r = 0;
        for (int i = from; i < to; i++)
            r += data[i];

        return r;

    }

    /**
     * For p of 1 and above, (sum |x|^p)^(1/p). For [3, -4] with p 2 this is 5. Infinity gives the
     * largest absolute value.
     */
    public static double pNorm(double[] data, int from, int to, double p) {
        if (p == Double.POSITIVE_INFINITY) {
            // Starting at 0 makes an empty range return 0.
            double max = 0;
            for (int i = from; i < to; i++) {
                double v = Math.abs(data[i]);
                if (v > max)
                    max = v;
            }
            return max;
        } else if (p < 1) {
            throw new IllegalArgumentException("Cannot calculate p-norm with p<1");
        } else {
            double r = 0;
            for (int i = from; i < to; i++) {
                r += Math.pow(Math.abs(data[i]), p);
            }
            return Math.pow(r, 1 / p);
        }
    }

    /**
     * Calculates the product of the elements in the given vector
     *
     */
    public static double prod(double[] data) {
        return prod(data, 0, data.length);
    }

    /**
     * Calculates the product of the elements in the given vector between two
     * specified indices
     *
     */
    public static double prod(double[] data, int from, int to) {
        double r = 1;
        for (int i = from; i < to; i++)
            r *= data[i];

        return r;
    }

    /**
     * Calculates the sum of the elements in the given vector
     *
     */
    public static double sum(int[] data) {
        double r = 0;
        for (int element : data)
            r += (double) element;

        return r;
    }

    /**
     * Calculates the sum of the elements in the given vector
     *
     */
    public static int sumI(int[] data) {
        // Overflow wraps silently here. sum(int[]) accumulates in a double instead.
        int r = 0;
        for (int element : data)
            r += element;

        return r;
    }

    /**
     * Elementwise division of the matrix m by the scalar v
     *
     */
    public static double[][] divideMatrix(double[][] m, double v) {
        // Multiplies by the reciprocal, so results may differ from true division in the last bit.
        // A v of 0 makes the factor infinite.
        double k = 1 / v;
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[i].length; j++)
                m[i][j] *= k;

        return m;
    }

    /**
     * Elementwise division of the vector x by the scalar v
     *
     */
    public static double[] divideVector(double[] x, double v) {
        return multiplyVector(x, 0, x.length, 1 / v);
    }

    /**
     * Elementwise multiplication of the vector x by the scalar v
     *
     */
    public static double[] multiplyVector(double[] x, double v) {
        return multiplyVector(x, 0, x.length, v);
    }

    /**
     * Elementwise division of a sub vector of x by the scalar v
     *
     */
    public static double[] divideVector(double[] x, int from, int to, double v) {
        double k = 1 / v;
        for (int i = from; i < to; i++)
            x[i] *= k;

        return x;
    }

    /**
     * Elementwise multiplication of a sub vector of x by the scalar v
     *
     */
    public static double[] multiplyVector(double[] x, int from, int to, double v) {
        for (int i = from; i < to; i++)
            x[i] *= v;

        return x;
    }

    /**
     * Returns the dot product of two (equal length) vectors
     *
     */
    public static double dot(double[] x, double[] y) {
        if (x == null || y == null || x.length != y.length)
            throw new IllegalArgumentException("Incompatible dimensions");

        double r = 0;
        for (int i = 0; i < x.length; i++) {
            r += (x[i] * y[i]);
        }

        return r;
    }

    /**
     * Calculates the squared (uncentered) correlation between two int[].
     *
     */
    public static double correlation(int[] v1, int[] v2) {
        if (v1 == null || v2 == null || v1.length != v2.length)
            throw new IllegalArgumentException();

        double r = 0;
        int n = v1.length;
        double x2 = 0;
        double y2 = 0;
        double xy = 0;
        double xi, yi;
        for (int i = 0; i < n; i++) {
            xi = v1[i];
            yi = v2[i];
            x2 += (xi * xi);
            y2 += (yi * yi);
            xy += (xi * yi);
        }

        r = ((xy * xy) / x2) / y2;
        return r;
    }

    /**
     * Reverses the array in-place
     *
     */
    public static void reverse(int[] data) {
        int t;
        for (int i = 0; i < data.length / 2; i++) {
            t = data[i];
            data[i] = data[data.length - 1 - i];
            data[data.length - 1 - i] = t;
        }
    }

    /**
     * Normalizes the array in-place by its L1 norm
     *
     */
    public static double[] normalize(double[] data) {
        return normalize(data, 2);
    }

    /**
     * Normalizes the array in-place by its L1 norm; p is not used
     *
     */
    public static double[] normalize(double[] data, double p) {
        // Dividing by the sum of absolute values turns [1, -3] into [0.25, -0.75].
        double s = pNorm(data, 0, data.length, 1);
        // Double.MIN_VALUE is the smallest positive double, so this catches a zero norm and
        // returns zeros instead of NaNs.
        if (s <= Double.MIN_VALUE) {
            Arrays.fill(data, 0);
            return data;
        }
        for (int i = 0; i < data.length; i++)
            data[i] /= s;
        return data;
    }

    /**
     * Every row is read up to the first row's length.
     */
    public final static double frobeniusNorm(double[][] m) {

        double r = 0;
        if (m == null || m.length == 0)
            return r;

        for (double[] element : m)
            for (int j = 0; j < m[0].length; j++)
                r += (element[j] * element[j]);
        return Math.sqrt(r);
    }

    /**
     * Divides the entire array by the sum of the elements in the subset
     * [from, to)
     *
     */
    public static double[] normalizeOnSubset(double[] data, int from, int to) {

        // The whole array is scaled, not just the subset. A subset summing to zero gives infinite
        // or NaN entries.
        double s = sum(data, from, to);
        for (int i = 0; i < data.length; i++) {
            data[i] /= s;
        }
        return data;
    }

    /**
     * Translates the elements in the vector by translation positions to the
     * right (left if negative). The positions going beyond the length of the
     * vector are ignored and the positions "uncovered" are set to defaultValue.
     *
     */
    public static double[] translate(double[] data, int translation, double defaultValue) {
        // System.arraycopy copies overlapping ranges as if through a temporary array, so the
        // in-place shift is correct. For example, [1, 2, 3, 4] shifted by 1 with default 0 gives
        // [0, 1, 2, 3].
        if (Math.abs(translation) >= data.length)
            Arrays.fill(data, defaultValue);
        else if (translation > 0) {
            System.arraycopy(data, 0, data, translation,
                    data.length - translation);
            Arrays.fill(data, 0, translation, defaultValue);
        } else if (translation < 0) {
            System.arraycopy(data, -translation, data, 0, data.length
                    + translation);
            Arrays.fill(data, data.length + translation, data.length,
                    defaultValue);
        }
        return data;
    }

    /**
     * Calculates the Root Mean Square Deviation between the two vectors
     *
     */
    public static double getRMSD(double[] v1, double[] v2) {
        // Empty vectors give 0/0, which is NaN.
        if (v1 == null || v2 == null || v1.length != v2.length)
            throw new IllegalArgumentException("Wrong dimensions");

        int n = v1.length;
        double r = 0;
        for (int i = 0; i < n; i++) {
            double d = (v2[i] - v1[i]);
            r += d * d;
        }

        return Math.sqrt(r / n);
    }

    /**
     * Calculates the weighted Root Mean Square Deviation between the two
     * vectors, normalized by the sum of the weights
     *
     */
    public static double getRMSD(double[] v1, double[] v2, double[] weight) {
        if (v1 == null || v2 == null || weight == null || v1.length != v2.length || v1.length != weight.length)
            throw new IllegalArgumentException("Wrong dimensions");

        int n = v1.length;
        double r = 0;
        for (int i = 0; i < n; i++) {
            double d = (v2[i] - v1[i]);
            r += weight[i] * d * d;
        }

        // Weights are not checked for sign, and a zero weight sum gives an infinite or NaN result.
        return Math.sqrt(r / sum(weight));
    }

    /**
     * Find the index of the maximum value in an integer array, -1 is returned
     * if there was no positive value to find.
     *
     */
    public static int getMaxIndex(int[] data) {
        // Starting maxV at 0 means only positive values count. On ties the first index is kept.
        int maxI = -1, maxV = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > maxV) {
                maxI = i;
                maxV = data[i];
            }
        }
        return maxI;
    }

    /*
     * ++++++++++++++++ ++ Miscellaneous ++++++++++++++++
     */
    public static double[] toDoubleArray(int... x) {
        double[] r = new double[x.length];
        for (int i = 0; i < r.length; i++)
            r[i] = x[i];

        return r;
    }

    /**
     * Longs above 2^53 in magnitude are rounded to the nearest double.
     */
    public static double[] toDoubleArray(long... x) {
        double[] r = new double[x.length];
        for (int i = 0; i < r.length; i++)
            r[i] = x[i];

        return r;
    }

    /**
     * Follows the collection's iteration order. A null element throws NullPointerException.
     */
    public static double[] toDoubleArray(Collection<? extends Number> x) {
        double[] r = new double[x.size()];
        Iterator<? extends Number> it = x.iterator();
        for (int i = 0; i < r.length; i++)
            r[i] = it.next().doubleValue();

        return r;
    }

    public static long[] toLongArray(Collection<? extends Number> x) {
        long[] r = new long[x.size()];
        Iterator<? extends Number> it = x.iterator();
        for (int i = 0; i < r.length; i++)
            r[i] = it.next().longValue();

        return r;
    }

    public static double[][] toMatrix(Collection<double[]> rows) {

        if (rows == null || rows.isEmpty())
            return new double[0][0];

        Iterator<double[]> it = rows.iterator();

        double[] pp = it.next();
        // Row lengths are not checked. Each slot is replaced by the caller's row array itself, so
        // the result shares rows with the collection.
        double[][] mat = new double[rows.size()][pp.length];
        // Runs size - 1 times so that next() is never called past the last row. The final row is
        // stored after the loop.
        for (int i = 0; i < rows.size() - 1; i++) {
            mat[i] = pp;
            pp = it.next();
        }

        mat[mat.length - 1] = pp;

        return mat;
    }

    public static double[][] toMatrix(Iterator<double[]> rows) {
        return toMatrix(CreateList.from(rows));
    }

    public static double[] getConstantVector(double v, int size) {
        double[] r = new double[size];
        for (int i = 0; i < r.length; i++)
            r[i] = v;

        return r;
    }

    /**
     * Creates a double array of a given length that starts with the value
     * start and subsequently progresses consecutively
     *
     */
    public static double[] getSeries(double start, int length) {
        // For example, start 2.5 and length 3 give [2.5, 3.5, 4.5].
        double[] r = new double[length];
        for (int i = 0; i < r.length; i++)
            r[i] = start + i;
        return r;
    }

    /**
     * Returns the log of x in base b
     *
     */
    public final static double log(double x, double b) {
        // A base of 1 divides by zero.
        return Math.log(x) / Math.log(b);
    }

    /**
     * Rounds v up to the nearest power of two, and exact powers are kept: 5 becomes 8 and 8 stays
     * 8. An input of 0 gives 0, and inputs above 2^30 overflow to a negative result.
     */
    public final static int nextPowerOfTwo(int v) {
        // Decrementing first is what keeps an exact power of two unchanged instead of doubling it.
        v--;
        // These shifts copy the highest set bit into every lower bit. For example, 4 (100) becomes
        // 7 (111), and the increment then gives 8.
        v |= (v >> 1);
        v |= (v >> 2);
        v |= (v >> 4);
        v |= (v >> 8);
        v |= (v >> 16);
        v++;
        return v;
    }

    /**
     * Mirrors values about axis, filling from to toward axis with data[2*axis - i]. With axis 5
     * and to 7, data[7] = data[3] and data[6] = data[4]. The mirrored index must be inside the
     * array.
     */
    public final static void fillSymmetric(double[] data, int axis, int to) {
        if (to >= axis) {
            for (int i = to; i > axis; i--)
                data[i] = data[2 * axis - i];
        } else {
            for (int i = to; i < axis; i++)
                data[i] = data[2 * axis - i];
        }
    }

    /**
     * Point reflection about (axis, data[axis]): data[i] = 2*data[axis] - data[2*axis - i]. With
     * data[axis] = 2 and data[3] = 1 at axis 5, data[7] becomes 3.
     */
    public final static void fillAntisymmetric(double[] data, int axis,
            int to) {
        if (to >= axis) {
            for (int i = to; i > axis; i--)
                data[i] = data[axis] - (data[2 * axis - i] - data[axis]);
        } else {
            for (int i = to; i < axis; i++)
                data[i] = data[axis] - (data[2 * axis - i] - data[axis]);
        }
    }

    /**
     * Multiplies coefficient arrays, lowest power first. For example, [1, 1] times [1, 1] gives
     * [1, 2, 1]. Two empty inputs give length -1 and a NegativeArraySizeException.
     */
    public final static double[] polyMul(double[] a, double[] b) {
        double[] c = new double[a.length + b.length - 1];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b.length; j++)
                c[i + j] += (a[i] * b[j]);

        return c;
    }

    public static final void swap(double[] v, int a, int b) {
        double t = v[a];
        v[a] = v[b];
        v[b] = t;
    }

    /**
     * Always returns a new array, even when nothing is removed.
     */
    public static final int[] trimRight(int[] v, int vToRemove) {

        int n = v.length;

        while (n > 0 && v[n - 1] == vToRemove)
            n--;

        return Arrays.copyOf(v, n);
    }

    public static Matrix rowMean(Matrix m) {

        Matrix r = new SimpleMatrix(m.numRows(), 1);

        for (int i = 0; i < m.numRows(); i++)
            for (int j = 0; j < m.numColumns(); j++)
                r.setEntry(i, 0, r.getEntry(i, 0) + m.getEntry(i, j));

        return r;
    }

    public static Matrix colMean(Matrix m) {

        Matrix r = new SimpleMatrix(1, m.numColumns());

        for (int i = 0; i < m.numRows(); i++)
            for (int j = 0; j < m.numColumns(); j++)
                r.setEntry(0, j, r.getEntry(0, j) + m.getEntry(i, j));

        return r;
    }

    /**
     * Each element gets an independent draw with mean mu and standard deviation sigma. The
     * sequence is fixed by the state of rand.
     */
    public final static void addGaussianNoise(double[] v, double mu, double sigma, Random rand) {
        for (int i = 0; i < v.length; i++) {
            v[i] += (mu + sigma * rand.nextGaussian());
        }
    }

    /**
     * Every row must be at least as long as the first row.
     */
    public final static double[] colMean(double[][] m) {
        if (m.length == 0)
            throw new IllegalArgumentException("Empty matrix!");

        int nrows = m.length;
        int ncols = m[0].length;

        double[] colMean = new double[ncols];
        for (int j = 0; j < ncols; j++) {
            for (int k = 0; k < nrows; k++)
                colMean[j] += m[k][j];
            colMean[j] /= nrows;
        }
        return colMean;
    }

    public final static double[] colMean(Iterable<double[]> rowIterable) {
        return colMean(rowIterable.iterator());
    }

    /**
     * Consumes the iterator in one pass and counts the rows as it goes. The width comes from the
     * first row.
     */
    public final static double[] colMean(Iterator<double[]> rowIterator) {

        if (rowIterator == null || !rowIterator.hasNext())
            throw new IllegalArgumentException("Empty matrix!");

        double[] x = rowIterator.next();
        int ncols = x.length;

        double[] colMean = new double[ncols];

        int nrows = 0;
        while (true) {
            for (int ki = 0; ki < ncols; ki++)
                colMean[ki] += x[ki];
            nrows++;

            if (!rowIterator.hasNext())
                break;

            x = rowIterator.next();
        }

        for (int j = 0; j < ncols; j++)
            colMean[j] /= (double) nrows;

        return colMean;
    }

    /**
     * Returns on array of arrays derived stats for the columns of an input
     * matrix, indexed as MIN = 0, STD = 1, MEAN = 2, MAX = 4
     *
     */
    public final static double[][] profileSummary(double[][] m) {

        if (m.length == 0)
            throw new IllegalArgumentException("Empty matrix!");

        int nrows = m.length;
        int ncols = m[0].length;

        double[][] r = new double[5][ncols];

        int cMIN = 0, cMAX = 4, cSTD = 1, cMEAN = 2;

        for (int j = 0; j < ncols; j++) {

            r[cMIN][j] = Double.MAX_VALUE;
            r[cMAX][j] = Double.MIN_VALUE;

            for (int k = 0; k < nrows; k++) {
                r[cMEAN][j] += m[k][j];
                r[cSTD][j] += m[k][j] * m[k][j];

                if (m[k][j] > r[cMAX][j])
                    r[cMAX][j] = m[k][j];
                if (m[k][j] < r[cMIN][j])
                    r[cMIN][j] = m[k][j];
            }

            r[cSTD][j] = 1.0 / (nrows - 1) * (r[cMEAN][j] * r[cMEAN][j] / nrows);
            r[cMEAN][j] /= nrows;
            r[3][j] = r[cMEAN][j] + r[cSTD][j];
            r[cSTD][j] = r[cMEAN][j] + r[cSTD][j];
        }

        return r;
    }

    /**
     * Quick method to set the entries of a Matrix based on an 2D array of
     * double's
     *
     */
    public static void setEntries(Matrix m, double[][] vals) {

        // Only the first row's length is checked against the column count.
        if (m.numRows() != vals.length || vals.length == 0 || m.numColumns() != vals[0].length)
            throw new IllegalArgumentException("Matrix should be of the same size");

        for (int i = 0; i < m.numRows(); i++)
            for (int j = 0; j < m.numColumns(); j++)
                m.setEntry(i, j, vals[i][j]);
    }

    /**
     * Calculates the covariance matrix of a set of m data points.
     *
     */
    public final static double[][] covarianceMatrix(double[][] m) {

        if (m.length == 0)
            throw new IllegalArgumentException("Empty matrix!");

        int nrows = m.length;
        int ncols = m[0].length;

        double[] colMean = new double[ncols];

        // an array holding the column means
        for (int j = 0; j < ncols; j++) {
            for (int k = 0; k < nrows; k++)
                colMean[j] += m[k][j];

            colMean[j] /= nrows;
        }

        double popCorr = nrows / (nrows - 1.0);

        double[][] cov = new double[ncols][ncols];

        int n = nrows;
        // Only the lower triangle is computed, and each entry is mirrored so the result is
        // symmetric.
        for (int i = 0; i < ncols; i++)
            for (int j = 0; j <= i; j++) {
                for (int k = 0; k < n; k++)
                    cov[i][j] += m[k][i] * m[k][j];

                cov[i][j] = cov[i][j] / (n - 1);
                cov[i][j] -= (popCorr * colMean[i] * colMean[j]);

                cov[j][i] = cov[i][j];
            }

        return cov;
    }

    public final static double[][] covarianceMatrix(Iterable<double[]> rowIterable) {
        return covarianceMatrix(rowIterable.iterator());
    }

    /**
     * Single pass over the rows, so the iterator is read only once. The width is taken from the
     * first row. Returns null when there are no rows.
     */
    public final static double[][] covarianceMatrix(Iterator<double[]> rowIterator) {

        if (rowIterator == null || !rowIterator.hasNext())
            return null;

        double[] x = rowIterator.next();
        int b = x.length;

        double[][] cov = new double[b][b];
        double[] colMean = new double[b];
        int n = 0;

        while (true) {
            for (int ki = 0; ki < b; ki++) {
                colMean[ki] += x[ki];
                for (int kj = 0; kj <= ki; kj++)
                    cov[ki][kj] += x[ki] * x[kj];
            }
            n++;

            if (!rowIterator.hasNext())
                break;

            x = rowIterator.next();
        }

        double popCorr = n / (n - 1.0);

        for (int i = 0; i < b; i++)
            colMean[i] /= (double) n;

        for (int i = 0; i < b; i++)
            for (int j = 0; j <= i; j++) {

                cov[i][j] = cov[i][j] / (n - 1);
                cov[i][j] -= (popCorr * colMean[i] * colMean[j]);

                cov[j][i] = cov[i][j];
            }

        return cov;

    }

    /**
     * Resamples src[srcPos, srcPos+srcLen) into dest[destPos, destPos+destLen), splitting a source
     * sample between two bins when a bin boundary falls inside it.
     */
    public static void binAverage(double[] src, int srcPos, int srcLen, double[] dest, int destPos, int destLen) {

        // The downsampling branch zeroes dest before it reads src, so one shared array would lose
        // its input.
        if (src == dest) {
            throw new IllegalArgumentException("Source should be different from destination");
        }

        if (srcLen >= destLen) {

            // Each destination bin covers k source samples, and x is the source position where the
            // current bin ends. For srcLen 3 and destLen 2, k is 1.5, and the result is dest[0] =
            // (s0 + 0.5*s1)/1.5 and dest[1] = (0.5*s1 + s2)/1.5.
            double k = srcLen / (double) destLen;

            double x = k;

            Arrays.fill(dest, destPos, destPos + destLen, 0.0);

            int j = 0;
            // The last source sample is left out of this loop. At that sample x can reach srcLen
            // exactly, which would move j past the last bin, so it is added whole to the last bin
            // below.
            for (int i = 0; i < srcLen - 1; i++) {
                if (i + 1 >= x) {
                    // (x - i) is the part of sample i that lies before the boundary. The remaining
                    // 1 - (x - i) goes to the next bin.
                    dest[destPos + j] += ((x - i) * src[srcPos + i]);
                    j++;
                    dest[destPos + j] += ((1.0 - x + i) * src[srcPos + i]);

                    x += k;
                } else
                    dest[destPos + j] += src[srcPos + i];
            }
            dest[destPos + destLen - 1] += src[srcPos + srcLen - 1];

            // Dividing by k turns each bin's weighted sum into an average.
            for (int i = 0; i < destLen; i++)
                dest[destPos + i] /= k;

        } else {

            // oversampling

            double k = destLen / (double) srcLen;

            // Unlike the downsampling branch, dest is not cleared here, so values are added to
            // whatever the range already holds. Each source sample is spread over k bins at its
            // full value. For srcLen 2 and destLen 3 this gives [s0, 0.5*s0 + 0.5*s1, s1].
            double x = 0;
            double v;
            int j = 0;
            for (int i = 0; i < srcLen; i++) {
                v = src[srcPos + i];
                // (j + 1 - x) is the part of bin j that the previous sample left uncovered.
                dest[destPos + j] += ((j + 1 - x) * v);
                j++;
                x += k;

                while (j < (int) Math.floor(x)) {
                    dest[destPos + j] += v;
                    j++;
                }

                // After the last sample x equals destLen, so j can already be past the end.
                if (j < destLen)
                    dest[destPos + j] += ((x - j) * v);
            }
        }
    }

    public static final boolean isFinite(double d) {
        return ((!Double.isNaN(d)) && (!Double.isInfinite(d)));
    }

    public static final boolean isFinite(double[] v) {
        for (double d : v)
            if (!isFinite(d))
                return false;

        return true;
    }

    public static final boolean isFinite(double[][] m) {

        for (double[] v : m)
            if (!isFinite(v))
                return false;

        return true;
    }

    public static final void replaceNaNs(double[] x, double v) {

        if (x == null)
            return;

        for (int i = 0; i < x.length; i++)
            if (Double.isNaN(x[i]))
                x[i] = v;
    }

    public static final void replaceNaNs(double[][] m, double v) {

        if (m == null)
            return;

        for (double[] r : m)
            replaceNaNs(r, v);
    }

    /**
     * Reverses the order of the numbers in the vector x between the indices
     * from (inclusive) and to (exclusive).
     *
     */
    public static final void reverse(double[] x, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--)
            ArrayTools.swap(x, i, j);
    }

    /**
     * Running sums scaled by the total, so the last entry becomes 1. Since v[i] is read before
     * r[i] is written, r may be the same array as v. v must not be empty, and a zero total gives
     * NaN or infinite entries.
     */
    public static double[] cdf(double[] v, double[] r) {
        int n = v.length;
        r[0] = v[0];
        for (int i = 1; i < n; i++)
            r[i] = r[i - 1] + v[i];
        return divideVector(r, r[n - 1]);
    }

    public static double[] cdf(int[] v) {
        int n = v.length;
        double[] r = new double[n];
        r[0] = v[0];
        for (int i = 1; i < n; i++)
            r[i] = r[i - 1] + v[i];
        return divideVector(r, r[n - 1]);
    }

    /**
     * Returns the first index whose cdf value is >= v, clamped to the last index. cdf must be
     * sorted ascending. For cdf [0.2, 0.5, 1.0] and v = 0.3, binarySearch gives -2, which is
     * turned into 1. When v matches a repeated value, any one of the matching indices may come
     * back.
     */
    public static int cdfInv(double[] cdf, double v) {
        int idx = Arrays.binarySearch(cdf, v);
        idx = idx < 0 ? -idx - 1 : idx;
        if (idx < 0)
            return 0;
        else if (idx >= cdf.length)
            return cdf.length - 1;

        return idx;
    }

    /**
     * nextDouble is in [0, 1), so a cdf ending at 1.0 maps each draw to an index with probability
     * equal to its step.
     */
    public static int sampleCdf(double[] cdf, Random r) {
        return cdfInv(cdf, r.nextDouble());
    }

    /**
     * Computes x^T M x. For x [1, 2] and the identity matrix this is 5. Only the first row is
     * checked for squareness.
     */
    public static double quadraticForm(double[] x, double[][] m) {
        if (x == null || m == null || m.length == 0 || x.length != m.length || m.length != m[0].length)
            throw new IllegalArgumentException("Wrong dimensions");

        double r = 0;
        int n = x.length;
        for (int i = 0; i < n; i++) {
            double t = 0;
            for (int j = 0; j < n; j++)
                t += (m[i][j] * x[j]);

            r += x[i] * t;
        }

        return r;
    }

    /**
     * Formats at most maxValues values with two decimals, followed by "..." when the source is
     * longer. For [1, 2.5, 3] with maxValues 2 this gives "[1.00, 2.50, ...]". The decimal
     * separator follows the default locale.
     */
    public static String toString(DoubleSource source, int maxValues) {
        if (source == null || source.length() == 0 || maxValues <= 0)
            return "[]";

        double[] v = new double[Math.min(maxValues, source.length())];
        source.arrayCopy(0, v, 0, v.length);

        String numFmt = "%.2f";
        String sep = ", ";

        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("[");
        f.format(numFmt, v[0]);

        for (int i = 1; i < v.length; i++)
            f.format(sep + numFmt, v[i]);

        if (source.length() > maxValues)
            f.format(sep + "...");

        f.format("]");
        f.close();
        return sb.toString();
    }
}
