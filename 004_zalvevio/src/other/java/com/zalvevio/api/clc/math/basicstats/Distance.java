package com.zalvevio.api.clc.math.basicstats;

import static java.lang.Double.isInfinite;
import static java.lang.Double.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

/**
 * This enum describes and offers methods to compute different distance measures between vectors.
 *
 */
public enum Distance
{
    /**
     * The constant name keeps its spelling. The short display name "Euclidian" is what
     * fromShortDisplayName matches, so changing it stops stored settings from resolving.
     */
    EUCLIDIAN("Euclidian", "Euclidean distance", true)
    {
        @Override
        public double getDistance(double a, double b)
        {
            // With a single coordinate, sqrt((a-b)^2) equals |a-b|, so both metrics agree here.
            return abs(a - b);
        }

        @Override
        public double getDistance(double[] A, double[] B)
        {
            if (A.length != B.length)
            {
                // error always throws, so the return is never reached. Mismatched lengths never
                // yield a distance.
                return error(A, B);
            }
            double sqDistance = 0.;
            for (int i = 0; i < A.length; ++i)
            {
                sqDistance += (A[i] - B[i]) * (A[i] - B[i]);
            }
            // Empty arrays give 0.
            return sqrt(sqDistance);
        }
    }, MANHATTAN("Manhattan", "Manhattan distance", true)
    {
        @Override
        public double getDistance(double a, double b)
        {
            return abs(a - b);
        }

        @Override
        public double getDistance(double[] A, double[] B)
        {
            if (A.length != B.length)
            {
                return error(A, B);
            }
            double distance = 0.;
            for (int i = 0; i < A.length; ++i)
            {
                distance += abs(A[i] - B[i]);
            }
            return distance;
        }
    }, ONE_MINUS_PEARSON("1-Pearson", "1 - Pearson correlation", false)
    {
        @Override
        public double getDistance(double a, double b)
        {
            // Correlation needs at least two points, so this metric has no scalar form and always
            // throws.
            throw new UnsupportedOperationException("Pearson correlation is undefined for n=1");
        }

        @Override
        public double getDistance(double[] A, double[] B)
        {
            // Taking the absolute value means strong negative correlation counts as close, for
            // example r = -0.9 gives 0.1. The result lies in [0, 1], or is NaN when the
            // correlation is undefined.
            return 1. - abs(getPearsonCorrelation(A, B));
        }
    };
    /** this name could be used to query the current setting */
    public final String shortDisplayName;
    /** more readable representation for the gui */
    public final String longDisplayName;
    /**
     * If true, the distance metric can handle columns with zero variance
     * (usually, that should be the case, but some certain metrics exist, for which this is not the case)
     */
    public final boolean allowZeroVariance;

    private Distance(String shortDisplayName, String longDisplayName, boolean allowZeroVariance)
    {
        this.shortDisplayName = shortDisplayName;
        this.longDisplayName = longDisplayName;
        this.allowZeroVariance = allowZeroVariance;
    }

    public abstract double getDistance(double a, double b);

    public abstract double getDistance(double[] A, double[] B);

    public static Distance fromShortDisplayName(String shortDisplayName)
    {
        for (Distance distance : Distance.values())
        {
            // Matching ignores case. A null or unknown name matches nothing and gives null.
            if (distance.shortDisplayName.equalsIgnoreCase(shortDisplayName))
            {
                return distance;
            }
        }
        return null;
    }

    public static Distance fromLongDisplayName(String longDisplayName)
    {
        for (Distance distance : Distance.values())
        {
            if (distance.longDisplayName.equalsIgnoreCase(longDisplayName))
            {
                return distance;
            }
        }
        return null;
    }

    /** returns the longDisplayName */
    @Override
    public String toString()
    {
        return longDisplayName;
    }

    /** r, which is the Pearson product-moment correlation coefficient between two vectors a and b is defined as
     *   r = [ Sum xy - (Sum x)(Sum y)/n ] / sqrt( [Sum x^2 - (Sum x)^2/n] * [Sum y^2 - (Sum y)^2/n] )
     *
     *      To avoid round off and the possibility of a negative sqrt argument, the means and (co)variances are
     *      updated incrementally. Entries that are NaN or infinite in either vector are skipped.
     *
     * @param a
     *  vector a
     * @param b
     *  vector b
     * @return
     *  the Pearson product-moment correlation coefficient
     */
    public static double getPearsonCorrelation(double[] a, double[] b)
    {
        double r = Double.NaN;
        if (a.length != b.length)
        {
            // error always throws, so the code below only runs with equal lengths.
            error(a, b);
        }
        int n = a.length;
        double varAA = 0.;
        double varBB = 0.;
        double varAB = 0.;
        double xA;
        double xB;
        double dxA;
        double dxB;

        // Find the index of the first finite entry in each array
        int iA = findFirstFinite(a);
        int iB = findFirstFinite(b);
        if (iA < 0 || iB < 0)
        {
            return r; // one of the arrays has no finite entry
        }
        // Start at the later of the two first-finite indices.
        int firstFiniteBothIndex = max(iA, iB);
        // the entry at firstFiniteBothIndex is the starting point and counts as the first value
        n = 1;
        xA = a[firstFiniteBothIndex];
        xB = b[firstFiniteBothIndex];
        // i runs one past the start up to a.length and reads index i-1, so it covers every entry
        // after the start up to the last one.
        for (int i = firstFiniteBothIndex + 2; i <= a.length; i++)
        {
            // A pair is skipped when either side is NaN or infinite, so n counts only the pairs
            // actually used.
            if (!isNaN(a[i - 1]) && !isNaN(b[i - 1]) && !isInfinite(a[i - 1]) && !isInfinite(b[i - 1]))
            {
                n++;
                dxA = a[i - 1] - xA; // the abbr. dx means : "delta x"
                dxB = b[i - 1] - xB;
                // This uses the running mean before this point is added. For values 1 then 3, n=2
                // and dx=2 add 4*(1/2)=2, which equals (1-2)^2+(3-2)^2.
                varAA += (dxA * dxA * ((n - 1.0) / n));
                varBB += (dxB * dxB * ((n - 1.0) / n));
                varAB += (dxA * dxB * ((n - 1.0) / n));
                // The mean must be updated after the three sums, because they need dx against the
                // old mean.
                xA += (dxA / n);
                xB += (dxB / n);
            }
        }
        // The divisions by n cancel. With one usable pair or a constant vector, this is 0/0 and
        // gives NaN, which is why ONE_MINUS_PEARSON disallows zero variance.
        r = varAB / n / (sqrt(varAA / n) * sqrt(varBB / n));
        return r;
    }

    private static int findFirstFinite(double[] a)
    {
        // Returns -1 for an empty array or one with only NaN and infinite entries.
        int res = -1;

        int i = 0;
        while (i < a.length && (isInfinite(a[i]) || isNaN(a[i])))
        {
            ++i;
        }
        if (i < a.length)
        {
            res = i;
        }
        return res;
    }

    /**
     * Declared to return double so callers can write "return error(...)". It never returns
     * normally.
     */
    private static double error(double[] A, double[] B)
    {
        throw new IllegalArgumentException("Arguments have different number of items (" + A.length + " and " + B.length + ")");
    }
}
