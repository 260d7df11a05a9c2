/*
 * Computes a p-value for a two-sample rank test on lists of numbers. test puts the smaller list
 * first and swaps LESS and GREATER so the question asked stays the same. It then pools and sorts
 * both lists in getSampleList, giving tied values their average rank, and sums the ranks of the
 * smaller sample. Small size pairs go to useTablePValue, which reads tail probabilities from
 * RANK_SUM_INDEX and RANK_SUM_TABLE and falls back to the normal estimate in estimatePValue when a
 * lookup leaves the table. Other sizes go to estimatePValue2, a normal approximation whose CDF is
 * built from the incomplete gamma helpers. All methods are static and the only shared state is the
 * two constant tables.
 */
package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.clc.math.numeric.Gamma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods and read-only tables, so calls need no instance and share no mutable
 * state between threads.
 */
public class RankSumTestWilcoxon {

    // Private constructor to ensure no instances of this class
    private RankSumTestWilcoxon() {

    }


    /**
     * Calculates the probability of u1<u2 (side=LESS), u1>u2 (side=GREATER) or u1 != u2 (side=BOTH_SIDE) given the
     * two samples.
     *
     * @param sampleA sample a
     * @param sampleB sample b
     * @param side side
     * @return P-value
     */
    public static double test(List<? extends Number> sampleA, List<? extends Number> sampleB, Side side) {

        if(sampleA == null || sampleB == null) throw new IllegalArgumentException("Samples should not be null");
        // An empty list is not an error: with nothing to rank on one side, the neutral p-value 1.0
        // is returned instead of throwing.
        if (sampleA.size() == 0 || sampleB.size() == 0) return 1.0;  // can not test a empty sample

        // Ensure sampleA is smallest
        if(sampleB.size() < sampleA.size()) {
            // The smaller list must come first because getSampleList throws otherwise, and the
            // table and formulas are set up by the first sample's size; equal sizes keep the
            // caller's order.
            List<? extends Number> tmp = sampleA;
            sampleA = sampleB;
            sampleB = tmp;

            // Switch side as well
            if(side.equals(Side.LESS)) {
                // After the swap the caller's B is sample A, so "A less than B" becomes "new A
                // greater than new B". For example, sizes 6 and 3 with LESS are tested as sizes 3
                // and 6 with GREATER. BOTH_SIDE is symmetric and stays as it is.
                side = Side.GREATER;
            } else if(side.equals(Side.GREATER)) {
                side = Side.LESS;
            }

        }

        // Combine samples and sort
        List<WilcoxonSample> listAB = getSampleList(sampleA, sampleB);

        // Calculate rank sum
        double wa = 0;
        double wb = 0;
        double wab = 0;

        // Only wa, the rank sum of the smaller sample, is passed on. Because tie averaging keeps
        // the total, wab always ends as N(N+1)/2 for N pooled values, e.g. 15 for N = 5.
        for (WilcoxonSample s : listAB) {
            if (s.getSample().equals(Sample.SAMPLE_A)) wa += s.rank;
            else wb += s.rank;
            wab += s.rank;
        }

        // Both clauses need fewer than 5 values in A, so the table path is taken when A has at
        // most 4 and B at most 20 values. For example, sizes 4 and 20 use the table, while 5 and 5
        // go to estimatePValue2.
        if ((sampleA.size() < 5 && sampleB.size() < 21) || (sampleA.size() < 5 && sampleB.size() < 5)) {
            return useTablePValue(sampleA, sampleB, wa, side);
        }

        // Every other size pair uses the normal approximation of the U statistic.
        return estimatePValue2(sampleA, sampleB, wa, side);
    }


    /**
     * Calculate p-value from table.
     *
     * @param sampleA sample 1
     * @param sampleB sample 2
     * @param wa rank sum 1
     * @param side Side
     * @return P-value
     */
    private static double useTablePValue(List<? extends Number> sampleA, List<? extends Number> sampleB,
                                         double wa, Side side) {

        // An index outside the jagged table raises ArrayIndexOutOfBoundsException, which is caught
        // so the lookup falls back to the normal estimate instead of failing.
        try {

            int lenA = sampleA.size();
            int lenB = sampleB.size();

            boolean useTable = false;
            // The table covers A up to 4 values with B up to 20, or both up to 10; for the sizes
            // test sends here, this is always true.
            if ((lenA <= 4 && lenB <= 20) || (lenA <= 10 && lenB <= 10)) {
                useTable = true;
            }

            // data2Index picks the column within a row. Rows for one or two A values start at a B
            // size of 3, and the others at B = lenA. For example, lenA=3, lenB=7 gives column 4,
            // and lenA=1, lenB=3 gives column 0. Smaller B sizes give a negative column and skip
            // the table.
            int data2Index = lenB - lenA;
            if (lenA <= 2) {
                data2Index = lenB - 3;
            }

            // Entry k of a cell belongs to rank sum RANK_SUM_INDEX[lenA-1][data2Index] + k, so
            // tableIndex is wa's distance above the cell's start. A fractional wa from ties is
            // truncated first by the int cast, so 10.5 counts as 10.
            if (lenA <= 10 && data2Index >= 0 && useTable) {

                // Find the table index
                int tableIndex = (int) wa - RANK_SUM_INDEX[lenA - 1][data2Index];

                // A negative tableIndex means wa lies below the start value. It is then mirrored
                // to lenA*(lenA+lenB+1) - wa, and the entry for that side is used with the
                // complementary meaning. Example lenA=1, lenB=3 (start 3, row {0.500, 0.250}):
                // wa=4 gives index 1 and 0.250, while wa=1 gives -2, mirrored to 5-1-3 = 1.
                if (side.equals(Side.GREATER)) {
                    // h1 is greater than h2
                    if (tableIndex < 0) {
                        // u1 is below middle
                        tableIndex = lenA * (lenA + lenB + 1) - (int) wa - RANK_SUM_INDEX[lenA - 1][data2Index];
                        // The mirrored entry is a tail on the other side, so GREATER takes its
                        // complement: for wa=1 in the example above this returns 1 - 0.250 =
                        // 0.750.
                        return 1 - RANK_SUM_TABLE[lenA - 1][data2Index][tableIndex];
                    } else {
                        // wa at or above the start reads the entry directly, e.g. 0.250 for wa=4
                        // in the example above.
                        return RANK_SUM_TABLE[lenA - 1][data2Index][tableIndex];
                    }

                } else if (side.equals(Side.LESS)) {

                    // h1 is less than h2
                    if (tableIndex < 0) {
                        // u1 is below middle
                        tableIndex = lenA * (lenA + lenB + 1) - (int) wa - RANK_SUM_INDEX[lenA - 1][data2Index];
                        // For LESS the roles flip: the mirrored entry is returned unchanged and
                        // the direct entry is complemented.
                        return RANK_SUM_TABLE[lenA - 1][data2Index][tableIndex];
                    } else {
                        return 1 - RANK_SUM_TABLE[lenA - 1][data2Index][tableIndex];
                    }
                } else {

                    // Two-sided: use the more extreme tail and double it
                    tableIndex = Math.max(tableIndex, lenA * (lenA + lenB + 1) - (int) wa - RANK_SUM_INDEX[lenA - 1][data2Index]);
                    // The larger of the direct and mirrored offsets is the tail farther from the
                    // start, and its entry is doubled. In the lenA=1, lenB=3 example, wa=4 and
                    // wa=1 both reach index 1 and return 2 * 0.250 = 0.500.
                    return 2 * RANK_SUM_TABLE[lenA - 1][data2Index][tableIndex];
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Not covered by the table; fall back to the estimate below
        }

        // Reached when the sizes fall outside the table, the column is negative, or a lookup ran
        // past its row.
        return estimatePValue(sampleA, sampleB, wa, side);

    }


    /**
     * Estimates p-value from a normal approximation of the rank sum
     *
     * @param sampleA sample 1
     * @param sampleB sample 2
     * @param wa rank sum 1
     * @param side side
     * @return P-value
     */
    private static double estimatePValue(List<? extends Number> sampleA, List<? extends Number> sampleB,
                                         double wa, Side side) {
        // n here is na + nb + 1, not the pooled size. The mean rank sum of A is na*n/2 and its
        // variance na*nb*n/12. For example, na=2, nb=2 gives n=5, mean 5 and standard deviation
        // sqrt(20/12) ≈ 1.29.
        double na = sampleA.size();
        double nb = sampleB.size();
        double n = na + nb + 1;

        // Calculate the standard deviation
        double stndiv = Math.sqrt(na * nb * n / 12);

        // Calculate the z-value
        double z = (wa - (na * n / 2.0)) / stndiv;

        // p is the tail area estimatePValue(double) gives for z. LESS returns it as is, GREATER
        // returns its complement, and any other side returns twice it.
        double p = estimatePValue(z);

        if (side.equals(Side.LESS)) {
            return p;
        } else if (side.equals(Side.GREATER)) {
            return 1 - p;
        }

        return 2 * p;

    }


    /**
     * Approximates the normal tail probability of the given z-value with a
     * polynomial approximation.
     *
     * @param z A z-value
     * @return p-value of the given z-value
     */
    public static double estimatePValue(double z) {

        // Check if z is too big or small
        if (z > +6.0) {
            // Past |z| = 6 the polynomial is skipped: large positive z returns 0.0 and large
            // negative z returns 1.0.
            return 0.0;
        }
        if (z < -6.0) {
            return 1.0;
        }

        // Fixed coefficients of a fifth-degree polynomial in t. Inside ±6 the result depends only
        // on |z|, because z is replaced by its absolute value below.
        double b1 = 0.31938153;
        double b2 = -0.356563782;
        double b3 = 1.781477937;
        double b4 = -1.821255978;
        double b5 = 1.330274429;
        double p = 0.2316419;
        double c2 = 0.3989423;

        // Make z positive
        z = Math.abs(z);

        // t = 1/(1 + p|z|) maps |z| into (0, 1], and b is c2·e^(−z²/2), the density term that
        // multiplies the polynomial.
        double t = 1.0 / (1.0 + z * p);
        double b = c2 * Math.exp((-z) * (z / 2.0));
        double n = ((((b5 * t + b4) * t + b3) * t + b2) * t + b1) * t;
        // n becomes the area up to |z| and the method returns the rest. At z = 0 this gives t = 1,
        // a polynomial sum of about 1.2533 and b times that ≈ 0.5000, so the result is about 0.5.
        n = 1.0 - b * n;

        return 1.0 - n;
    }


    /**
     * Combine the list of two samples.
     *
     * @param sample1 sample 1
     * @param sample2 sample 2
     * @return Combined list
     */
    private static List<WilcoxonSample> getSampleList(List<? extends Number> sample1,
                                                      List<? extends Number> sample2) {

        // Check sample size
        if (sample1.size() > sample2.size()) throw new IllegalArgumentException("First sample should be smallest sample.");

        // Add all data to one list
        List<WilcoxonSample> newList = new ArrayList<WilcoxonSample>(sample1.size() + sample2.size());

        // Each value is wrapped with its origin tag so ranks can still be summed per sample after
        // sorting mixes the lists. A null element throws NullPointerException when the sort
        // compares it.
        for (Number n : sample1) newList.add(new WilcoxonSample(n, Sample.SAMPLE_A));
        for (Number n : sample2) newList.add(new WilcoxonSample(n, Sample.SAMPLE_B));

        // Sort list
        Collections.sort(newList);

        // Assign initial ranks
        for (int i = 0; i < newList.size(); i++) {
            // Sorted positions become ranks 1..N; ties are corrected in the next pass.
            newList.get(i).rank = i + 1;
        }

        // Each pass scans the run of values equal to position i. Double.compare counts NaN as
        // equal to NaN and above every number, and counts -0.0 as below 0.0, so those two are not
        // tied.
        for (int i = 0; i < newList.size(); i++) {
            int start = i;
            int end = i;

            do {
                // The do-while advances at least once, so end - start is the length of the run
                // starting at i.
                end++;
            } while (end < newList.size() && newList.get(start).compareTo(newList.get(end)) == 0);

            // Averaging the first and last rank of a run equals the mean of its consecutive ranks.
            // For example, values 3,5,5,5,8 get ranks 1,3,3,3,5, since (2+4)/2 = 3.
            if (end - start != 1) {
                // We have a tie -> replace ranking by median
                double r = (newList.get(start).rank + newList.get(end - 1).rank) / 2.0;

                for (int x = start; x < end; x++) {
                    newList.get(x).rank = r;
                }

                // Jump to the run's last element so the loop's i++ lands on the next distinct
                // value, and no run is averaged twice.
                i = end - 1;
            }

        }

        return newList;
    }


    /**
     * Estimates p-value from a normal approximation of the U statistic
     *
     * @param sampleA sample 1
     * @param sampleB sample 2
     * @param wa rank sum 1
     * @param side Side
     * @return P-value
     */
    private static double estimatePValue2(List<? extends Number> sampleA,
                                          List<? extends Number> sampleB, double wa, Side side) {

        double nx = sampleA.size();
        double ny = sampleB.size();

        // U1 = nx*ny + nx(nx+1)/2 - wa grows as A holds smaller ranks. For example, nx=ny=5 with A
        // the five smallest values gives wa=15 and U1=25.
        double uStat1 = nx * ny + 0.5 * (nx * (nx + 1)) - wa;

        double meanU = (nx * ny) / 2.0;
        double varU = (nx * ny * (nx + ny + 1)) / 12.0;
        // For that example the mean is 12.5 and the variance 25*11/12 ≈ 22.92, so z ≈ 2.61.
        double zScore = (uStat1 - meanU) / Math.sqrt(varU);

        // Check for both side
        if (side.equals(Side.BOTH_SIDE)) {
            // Two-sided takes the tail on the side z falls and doubles it, giving about 2*(1 -
            // CDF(2.61)) ≈ 0.009 in the example.
            return (zScore >= 0) ? 2.0 * (1 - getCDF(zScore)) : 2.0 * getCDF(zScore);
        }

        // A large U1 means A tends lower, so LESS uses the upper tail, about 0.0045 in the
        // example. GREATER, like any other non-BOTH_SIDE value, uses CDF(z) directly.
        return (side.equals(Side.LESS)) ? 1.0 - getCDF(zScore) : getCDF(zScore);
    }


    /**
     * Standard normal CDF from Φ(z) = 0.5 ± 0.5·P(1/2, z²/2), where P is gammaCDF and the sign of
     * z picks the half. z = 0 gives exactly 0.5 because gammaCDF returns 0 at x = 0.
     */
    private static double getCDF(double z) {

        if (z >= 0) return 0.5 + 0.5 * gammaCDF(z * z / 2.0, 0.5);

        else return 0.5 - 0.5 * gammaCDF(z * z / 2.0, 0.5);
    }

    /**
     * Returns the regularized lower incomplete gamma function with shape
     * parameter a at point x.
     */
    public static double gammaCDF(double x, double a) {

        // Non-positive x gives 0. Below a+1 the power series is used; otherwise the continued
        // fraction gives the upper part, which is subtracted from 1. With getCDF's a = 0.5, z = 1
        // gives x = 0.5 < 1.5 and takes the series.
        if (x <= 0.0) return 0.0;
        else return (x < a + 1.0) ? gammaSeries(x, a) : 1.0 - gammaCF(x, a);
    }

    /**
     * Sums 1/a + x/(a(a+1)) + x²/(a(a+1)(a+2)) + …, each term being the previous one times x/ap,
     * then scales the sum by exp(-x + a ln x - gln).
     */
    private static double gammaSeries(double x, double a) {
        // Internal variables
        double gamser, gln, sum, del, ap;
        int n;
        // The loop stops once a term falls below eps times the running sum, or after maxit terms.
        // If the cap is hit, the partial sum is returned with no signal.
        final int maxit = 100;
        final double eps = 0.3e-6;

        // gln is subtracted inside the exponent with a ln x and -x, so the prefactor is formed in
        // one exponential.
        gln = Gamma.logGamma(a);
        ap = a;
        sum = 1.0 / a;
        del = sum;

        for (n = 1; n <= maxit; n++) {

            ap++;
            del = del * x / ap;
            sum += del;

            if (Math.abs(del) < Math.abs(sum) * eps) break;
        }

        // x is positive here because gammaCDF returns early for x <= 0, so Math.log(x) is defined.
        gamser = sum * Math.exp(-x + a * Math.log(x) - gln);

        return gamser;
    }

    /**
     * Evaluates the continued fraction for the upper regularized part with three-term recurrences.
     * Numerators are kept in a0, a1 and denominators in b0, b1, and g = b1/a1 is the current
     * convergent.
     */
    private static double gammaCF(double x, double a) {
        // Internal variables
        double gamcf, gln, a0, a1, b0, b1, fac, an, ana, anf, gOld, g;
        int n;
        final int maxit = 100;
        final double eps = 0.3e-6;

        gln = Gamma.logGamma(a);
        gOld = 0.0;
        a0 = 1.0;
        a1 = x;
        b0 = 0.0;
        b1 = 1.0;
        fac = 1.0;
        g = 0.0;

        for (n = 1; n <= maxit; n++) {

            an = 1.0 * n;
            ana = an - a;
            // Each step applies the ana = n - a term, then the x and n terms. Multiplying by fac,
            // the reciprocal of the previous a1, rescales the recurrence so the values stay near 1
            // in size.
            a0 = (a1 + a0 * ana) * fac;
            b0 = (b1 + b0 * ana) * fac;
            anf = an * fac;
            a1 = x * a0 + anf * a1;
            b1 = x * b0 + anf * b1;

            // A zero a1 skips the rescale and the convergence test for that step, leaving fac, g
            // and gOld unchanged.
            if (a1 != 0.0) {

                fac = 1.0 / a1;
                g = b1 * fac;

                // The loop stops when the relative change of g falls under eps. The first pass
                // cannot stop, because gOld starts at 0 and the ratio is then 1.
                if (Math.abs((g - gOld) / g) < eps)  break;
                gOld = g;
            }
        }

        // Scaled by the same prefactor as the series; gammaCDF subtracts this result from 1.
        gamcf = Math.exp(-x + a * Math.log(x) - gln) * g;

        return gamcf;
    }


    /**
     * Pairs an input value with its source sample and rank. Ordering compares only the double
     * value, so different Number types compare numerically.
     */
    private static class WilcoxonSample implements Comparable<WilcoxonSample> {
        Number data;
        Sample sample;
        /**
         * Zero until getSampleList assigns it; after tie averaging it can be fractional, such as
         * 3.5.
         */
        double rank;

        public WilcoxonSample(Number data, Sample sample) {
            this.data = data;
            this.sample = sample;
            this.rank = 0;
        }

        @Override
        public int compareTo(WilcoxonSample o) {
            return Double.compare(data.doubleValue(), o.data.doubleValue());
        }

        public Sample getSample() {
            return sample;
        }

        @Override
        public String toString() {
            return "WilcoxonSample [data=" + data + ",sampel=" + sample + ",rank=" + rank
                    + "]";
        }

    }

    /**
     * Tags each pooled value as coming from the smaller list (A) or the larger one (B), after
     * test's reordering.
     */
    private enum Sample {SAMPLE_A, SAMPLE_B}


    /**
     * Sides refer to the list passed first to test. When test reorders the lists it swaps LESS and
     * GREATER, so results keep that meaning.
     */
    public enum Side {
        /**
         * Sample A is less than sample B
         */
        LESS,

        /**
         * Sample A is greater than sample B
         */
        GREATER,

        /**
         * Both sides (sample A differs from sample B)
         */
        BOTH_SIDE
    }

    /**
     * Row lenA-1, column data2Index holds the rank sum at which the matching RANK_SUM_TABLE cell
     * starts. The entries equal lenA*(lenA+lenB+1)/2 rounded up, e.g. 28 for lenA=5, lenB=5, where
     * the product gives 27.5. Rows for lenA 1 to 3 cover lenB 3 to 20, lenA 4 covers lenB 4 to 20,
     * and lenA 5 to 10 cover lenB from lenA to 10.
     */
    private static final int[][] RANK_SUM_INDEX = {
            {3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11},
            {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23},
            {11, 12, 14, 15, 17, 18, 20, 21, 23, 24, 26, 27, 29, 30, 32, 33, 35, 36},
            {18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50},
            {28, 30, 33, 35, 38, 40},
            {39, 42, 45, 48, 51},
            {53, 56, 60, 63},
            {68, 72, 76},
            {86, 90},
            {105},
    };

    /**
     * Indexed [lenA-1][data2Index][k], with k the rank sum minus the RANK_SUM_INDEX start. Within
     * a cell the probabilities broadly fall from about 0.5 toward 0 as k grows. A row ends at the
     * largest k the two sizes allow, e.g. index 3 for lenA=2, lenB=3, where wa can reach 9 against
     * a start of 6.
     */
    private static final double[][][] RANK_SUM_TABLE = {
            {{.500, 0.250}, {0.600, 0.400, 0.200}, {0.500, 0.333, 0.167},
                    {0.571, 0.429, 0.286, 0.143}, {0.500, 0.375, 0.250, 0.125},
                    {0.556, 0.444, 0.333, 0.222, 0.111},
                    {0.500, 0.400, 0.300, 0.200, 0.100},
                    {0.545, 0.455, 0.364, 0.273, 0.182, 0.091},
                    {0.500, 0.417, 0.333, 0.250, 0.167, 0.083},
                    {0.538, 0.462, 0.385, 0.308, 0.231, 0.154, 0.077},
                    {0.500, 0.429, 0.357, 0.286, 0.214, 0.143, 0.071},
                    {0.533, 0.467, 0.400, 0.333, 0.267, 0.200, 0.133, 0.067},
                    {0.500, 0.438, 0.375, 0.312, 0.250, 0.188, 0.125, 0.062},
                    {0.529, 0.471, 0.412, 0.353, 0.294, 0.235, 0.176, 0.118, 0.059},
                    {0.500, 0.444, 0.389, 0.333, 0.278, 0.222, 0.167, 0.111, 0.056},
                    {0.526, 0.474, 0.421, 0.368, 0.316, 0.263, 0.211, 0.158, 0.105, .053},
                    {0.500, 0.450, 0.400, 0.350, 0.300, 0.250, 0.200, 0.150, 0.100, 0.050},
                    {0.524, 0.476, 0.429, 0.381, 0.333, 0.286, 0.238, 0.190, 0.143, 0.095, 0.048}},
            {{0.600, 0.400, 0.200, 0.100},
                    {0.600, 0.400, 0.267, 0.133, 0.067},
                    {0.571, 0.429, 0.286, 0.190, 0.095, 0.048},
                    {0.571, 0.429, 0.321, 0.214, 0.143, 0.071, 0.036},
                    {0.556, 0.444, 0.333, 0.250, 0.167, 0.111, 0.056, 0.028},
                    {0.556, 0.444, 0.356, 0.267, 0.200, 0.133, 0.089, 0.044, 0.022},
                    {0.545, 0.455, 0.364, 0.291, 0.218, 0.164, 0.109, 0.073, 0.036, 0.018},
                    {0.545, 0.455, 0.379, 0.303, 0.242, 0.182, 0.136, 0.091, 0.061, 0.030, 0.015},
                    {0.538, 0.462, 0.385, 0.321, 0.256, 0.205, 0.154, 0.115, 0.077, 0.051, 0.026, 0.013},
                    {0.538, 0.462, 0.396, 0.330, 0.275, 0.220, 0.176, 0.132, 0.099, 0.066, 0.044, 0.022, 0.011},
                    {0.533, 0.467, 0.400, 0.343, 0.286, 0.238, 0.190, 0.152, 0.114, 0.086, 0.057, 0.038, 0.019, 0.010},
                    {0.533, 0.467, 0.408, 0.350, 0.300, 0.250, 0.208, 0.167, 0.133, 0.100, 0.075, 0.050, 0.033, 0.017, 0.008},
                    {0.529, 0.471, 0.412, 0.360, 0.309, 0.265, 0.221, 0.184, 0.147, 0.118, 0.088, 0.066, 0.044, 0.029, 0.015, 0.007},
                    {0.529, 0.471, 0.418, 0.366, 0.320, 0.275, 0.235, 0.196, 0.163, 0.131, 0.105, 0.078, 0.059, 0.039, 0.026, 0.013, 0.007},
                    {0.526, 0.474, 0.421, 0.374, 0.327, 0.287, 0.246, 0.211, 0.175, 0.146, 0.117, 0.094, 0.070, 0.053, 0.035, 0.023, 0.012, 0.006},
                    {0.526, 0.474, 0.426, 0.379, 0.337, 0.295, 0.258, 0.221, 0.189, 0.158, 0.132, 0.105, 0.084, 0.063, 0.047, 0.032, 0.021, 0.011, 0.005},
                    {0.524, 0.476, 0.429, 0.386, 0.343, 0.305, 0.267, 0.233, 0.200, 0.171, 0.143, 0.119, 0.095, 0.076, 0.057, 0.043, 0.029, 0.019, 0.010, 0.005},
                    {0.524, 0.476, 0.433, 0.390, 0.351, 0.312, 0.277, 0.242, 0.212, 0.182, 0.156, 0.130, 0.108, 0.087, 0.069, 0.052, 0.039, 0.026, 0.017, 0.009, 0.004}},
            {{0.500, 0.350, 0.200, 0.100, 0.050},
                    {0.571, 0.429, 0.314, 0.200, 0.114, 0.057, 0.029},
                    {0.500, 0.393, 0.286, 0.196, 0.125, 0.071, 0.036, 0.018},
                    {0.548, 0.452, 0.357, 0.274, 0.190, 0.131, 0.083, 0.048, 0.024, 0.012},
                    {0.500, 0.417, 0.333, 0.258, 0.192, 0.133, 0.092, 0.058, 0.033, 0.017, 0.008},
                    {0.539, 0.461, 0.388, 0.315, 0.248, 0.188, 0.139, 0.097, 0.067, 0.042, 0.024, 0.012, 0.006},
                    {0.500, 0.432, 0.364, 0.300, 0.241, 0.186, 0.141, 0.105, 0.073, 0.050, 0.032, 0.018, 0.009, 0.005},
                    {0.531, 0.469, 0.406, 0.346, 0.287, 0.234, 0.185, 0.143, 0.108, 0.080, 0.056, 0.038, 0.024, 0.014, 0.007, 0.003},
                    {0.500, 0.442, 0.385, 0.330, 0.277, 0.228, 0.184, 0.146, 0.113, 0.085, 0.063, 0.044, 0.030, 0.019, 0.011, 0.005, 0.003},
                    {0.527, 0.473, 0.420, 0.367, 0.316, 0.268, 0.224, 0.182, 0.147, 0.116, 0.090, 0.068, 0.051, 0.035, 0.024, 0.015, 0.009, 0.004, 0.002},
                    {0.500, 0.450, 0.400, 0.352, 0.305, 0.261, 0.220, 0.182, 0.148, 0.120, 0.095, 0.073, 0.055, 0.041, 0.029, 0.020, 0.012, 0.007, 0.004, 0.002},
                    {0.524, 0.476, 0.429, 0.384, 0.338, 0.296, 0.254, 0.216, 0.181, 0.150, 0.122, 0.099, 0.078, 0.060, 0.046, 0.034, 0.024, 0.016, 0.010, 0.006, 0.003, 0.001},
                    {0.500, 0.456, 0.412, 0.369, 0.327, 0.287, 0.249, 0.213, 0.180, 0.151, 0.125, 0.102, 0.082, 0.065, 0.050, 0.038, 0.028, 0.020, 0.013, 0.009, 0.005, 0.002, 0.001},
                    {0.521, 0.479, 0.438, 0.396, 0.356, 0.317, 0.280, 0.244, 0.211, 0.180, 0.152, 0.127, 0.105, 0.086, 0.069, 0.055, 0.042, 0.032, 0.024, 0.017, 0.011, 0.007, 0.004, 0.002, 0.001},
                    {0.500, 0.461, 0.421, 0.382, 0.345, 0.308, 0.273, 0.239, 0.208, 0.179, 0.153, 0.129, 0.108, 0.089, 0.073, 0.059, 0.046, 0.036, 0.027, 0.020, 0.014, 0.010, 0.006, 0.004, 0.002, 0.001},
                    {0.519, 0.481, 0.444, 0.407, 0.370, 0.335, 0.300, 0.267, 0.235, 0.206, 0.178, 0.153, 0.131, 0.111, 0.092, 0.077, 0.062, 0.050, 0.040, 0.031, 0.023, 0.017, 0.012, 0.008, 0.005, 0.003, 0.002, 0.001},
                    {0.500, 0.464, 0.429, 0.394, 0.359, 0.325, 0.293, 0.262, 0.232, 0.204, 0.178, 0.154, 0.132, 0.113, 0.095, 0.080, 0.066, 0.054, 0.044, 0.034, 0.027, 0.020, 0.015, 0.010, 0.007, 0.005, 0.003, 0.001, 0.001},
                    {0.517, 0.483, 0.449, 0.415, 0.382, 0.349, 0.317, 0.286, 0.257, 0.229, 0.202, 0.177, 0.155, 0.134, 0.115, 0.098, 0.083, 0.069, 0.058, 0.047, 0.038, 0.030, 0.023, 0.018, 0.013, 0.009, 0.006, 0.004, 0.002, 0.001, 0.001}},
            {{0.557, 0.443, 0.343, 0.243, 0.171, 0.100, 0.057, 0.029, 0.014},
                    {0.548, 0.452, 0.365, 0.278, 0.206, 0.143, 0.095, 0.056, 0.032, 0.016, 0.008},
                    {0.543, 0.457, 0.381, 0.305, 0.238, 0.176, 0.129, 0.086, 0.057, 0.033, 0.019, 0.010, 0.005},
                    {0.536, 0.464, 0.394, 0.324, 0.264, 0.206, 0.158, 0.115, 0.082, 0.055, 0.036, 0.021, 0.012, 0.006, 0.003},
                    {0.533, 0.467, 0.404, 0.341, 0.285, 0.230, 0.184, 0.141, 0.107, 0.077, 0.055, 0.036, 0.024, 0.014, 0.008, 0.004},
                    {0.530, 0.470, 0.413, 0.355, 0.302, 0.252, 0.207, 0.165, 0.130, 0.099, 0.074, 0.053, 0.038, 0.025, 0.020, 0.010, 0.006, 0.003, 0.001},
                    {0.527, 0.473, 0.420, 0.367, 0.318, 0.270, 0.227, 0.187, 0.152, 0.120, 0.094, 0.071, 0.057, 0.038, 0.027, 0.018, 0.012, 0.007, 0.004, 0.002, 0.001},
                    {0.525, 0.475, 0.426, 0.377, 0.330, 0.286, 0.245, 0.206, 0.171, 0.140, 0.093, 0.089, 0.069, 0.052, 0.039, 0.028, 0.020, 0.013, 0.009, 0.005, 0.003, 0.001, 0.001},
                    {0.524, 0.476, 0.431, 0.385, 0.342, 0.299, 0.260, 0.223, 0.190, 0.158, 0.131, 0.106, 0.085, 0.066, 0.052, 0.039, 0.029, 0.021, 0.015, 0.010, 0.007, 0.004, 0.002, 0.001, 0.001},
                    {0.522, 0.478, 0.435, 0.392, 0.352, 0.312, 0.274, 0.239, 0.206, 0.175, 0.148, 0.123, 0.101, 0.082, 0.065, 0.051, 0.039, 0.030, 0.022, 0.016, 0.011, 0.008, 0.005, 0.003, 0.002, 0.001, 0.001, 0.000},
                    {0.521, 0.479, 0.439, 0.399, 0.360, 0.323, 0.287, 0.253, 0.221, 0.191, 0.164, 0.139, 0.116, 0.096, 0.079, 0.063, 0.051, 0.040, 0.031, 0.023, 0.017, 0.012, 0.009, 0.006, 0.004, 0.002, 0.001, 0.001, 0.000},
                    {0.519, 0.481, 0.443, 0.405, 0.368, 0.332, 0.298, 0.265, 0.235, 0.205, 0.179, 0.154, 0.131, 0.110, 0.092, 0.076, 0.062, 0.050, 0.040, 0.031, 0.024, 0.018, 0.014, 0.010, 0.007, 0.005, 0.003, 0.002, 0.001, 0.001, 0.000},
                    {0.518, 0.482, 0.446, 0.410, 0.375, 0.341, 0.308, 0.277, 0.247, 0.219, 0.192, 0.168, 0.145, 0.124, 0.106, 0.089, 0.074, 0.061, 0.050, 0.040, 0.032, 0.025, 0.019, 0.015, 0.011, 0.008, 0.006, 0.004, 0.002, 0.001, 0.001, 0.000, 0.000},
                    {0.517, 0.483, 0.449, 0.415, 0.381, 0.349, 0.318, 0.287, 0.258, 0.231, 0.205, 0.181, 0.158, 0.138, 0.119, 0.101, 0.086, 0.072, 0.060, 0.049, 0.040, 0.032, 0.026, 0.020, 0.016, 0.012, 0.009, 0.006, 0.005, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000},
                    {0.516, 0.484, 0.451, 0.419, 0.387, 0.356, 0.326, 0.297, 0.269, 0.242, 0.217, 0.193, 0.171, 0.150, 0.131, 0.113, 0.098, 0.083, 0.070, 0.059, 0.049, 0.040, 0.033, 0.027, 0.021, 0.017, 0.013, 0.010, 0.007, 0.005, 0.004, 0.002, 0.002, 0.001, 0.001, 0.000, 0.000},
                    {0.516, 0.484, 0.453, 0.422, 0.392, 0.363, 0.334, 0.306, 0.279, 0.253, 0.228, 0.205, 0.183, 0.162, 0.143, 0.125, 0.109, 0.094, 0.081, 0.069, 0.058, 0.049, 0.041, 0.033, 0.027, 0.022, 0.018, 0.014, 0.011, 0.008, 0.006, 0.004, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000},
                    {0.515, 0.485, 0.455, 0.426, 0.397, 0.368, 0.341, 0.314, 0.288, 0.262, 0.239, 0.216, 0.194, 0.174, 0.155, 0.137, 0.120, 0.105, 0.091, 0.079, 0.067, 0.057, 0.048, 0.041, 0.034, 0.028, 0.023, 0.018, 0.015, 0.011, 0.009, 0.007, 0.005, 0.004, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000}},
            {{0.500, 0.421, 0.345, 0.274, 0.210, 0.155, 0.111, 0.075, 0.048, 0.028, 0.016, 0.008, 0.004},
                    {0.535, 0.465, 0.396, 0.331, 0.268, 0.214, 0.165, 0.123, 0.089, 0.063, 0.041, 0.026, 0.015, 0.009, 0.004, 0.002},
                    {0.500, 0.438, 0.378, 0.319, 0.265, 0.216, 0.172, 0.134, 0.101, 0.074, 0.053, 0.037, 0.024, 0.015, 0.009, 0.005, 0.003, 0.001},
                    {0.528, 0.472, 0.416, 0.362, 0.311, 0.262, 0.218, 0.177, 0.142, 0.111, 0.085, 0.064, 0.047, 0.033, 0.023, 0.015, 0.009, 0.005, 0.003, 0.002, 0.001},
                    {0.500, 0.449, 0.399, 0.350, 0.303, 0.259, 0.219, 0.182, 0.149, 0.120, 0.095, 0.073, 0.056, 0.041, 0.030, 0.021, 0.014, 0.009, 0.006, 0.003, 0.002, 0.001, 0.000},
                    {0.523, 0.477, 0.430, 0.384, 0.339, 0.297, 0.257, 0.220, 0.185, 0.155, 0.127, 0.103, 0.082, 0.065, 0.050, 0.038, 0.028, 0.020, 0.014, 0.010, 0.006, 0.004, 0.002, 0.001, 0.001, 0.000}},
            {{0.531, 0.469, 0.409, 0.350, 0.294, 0.242, 0.197, 0.155, 0.120, 0.090, 0.066, 0.047, 0.032, 0.021, 0.013, 0.008, 0.004, 0.002, 0.001},
                    {0.527, 0.473, 0.418, 0.365, 0.314, 0.267, 0.223, 0.183, 0.147, 0.117, 0.090, 0.069, 0.051, 0.037, 0.026, 0.017, 0.011, 0.007, 0.004, 0.002, 0.001, 0.001},
                    {0.525, 0.475, 0.426, 0.377, 0.331, 0.286, 0.245, 0.207, 0.172, 0.141, 0.114, 0.091, 0.071, 0.054, 0.041, 0.030, 0.021, 0.015, 0.010, 0.006, 0.004, 0.002, 0.001, 0.001, 0.000},
                    {0.523, 0.477, 0.432, 0.388, 0.344, 0.303, 0.264, 0.228, 0.194, 0.164, 0.136, 0.112, 0.091, 0.072, 0.057, 0.044, 0.033, 0.025, 0.018, 0.013, 0.009, 0.006, 0.004, 0.002, 0.001, 0.001, 0.000, 0.000},
                    {0.521, 0.479, 0.437, 0.396, 0.356, 0.318, 0.281, 0.246, 0.214, 0.184, 0.157, 0.132, 0.110, 0.090, 0.074, 0.059, 0.047, 0.036, 0.028, 0.021, 0.016, 0.011, 0.008, 0.005, 0.004, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000}},
            {{0.500, 0.451, 0.402, 0.355, 0.310, 0.267, 0.228, 0.191, 0.159, 0.130, 0.104, 0.082, 0.064, 0.049, 0.036, 0.027, 0.019, 0.013, 0.009, 0.006, 0.003, 0.002, 0.001, 0.001, 0.000},
                    {0.522, 0.478, 0.433, 0.389, 0.347, 0.306, 0.268, 0.232, 0.198, 0.168, 0.140, 0.116, 0.095, 0.076, 0.060, 0.047, 0.036, 0.027, 0.020, 0.014, 0.010, 0.007, 0.005, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000},
                    {0.500, 0.459, 0.419, 0.379, 0.340, 0.303, 0.268, 0.235, 0.204, 0.176, 0.150, 0.126, 0.105, 0.087, 0.071, 0.057, 0.045, 0.036, 0.027, 0.021, 0.016, 0.011, 0.008, 0.006, 0.004, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000},
                    {0.519, 0.481, 0.443, 0.406, 0.370, 0.335, 0.300, 0.268, 0.237, 0.209, 0.182, 0.157, 0.135, 0.115, 0.097, 0.081, 0.067, 0.054, 0.044, 0.035, 0.028, 0.022, 0.017, 0.012, 0.009, 0.007, 0.005, 0.003, 0.002, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000}},
            {{0.520, 0.480, 0.439, 0.399, 0.360, 0.323, 0.287, 0.253, 0.221, 0.191, 0.164, 0.139, 0.117, 0.097, 0.080, 0.065, 0.052, 0.041, 0.032, 0.025, 0.019, 0.014, 0.010, 0.007, 0.005, 0.003, 0.002, 0.001, 0.001, 0.001, 0.000, 0.000, 0.000},
                    {0.519, 0.481, 0.444, 0.407, 0.371, 0.336, 0.303, 0.271, 0.240, 0.212, 0.185, 0.161, 0.138, 0.118, 0.100, 0.084, 0.069, 0.057, 0.046, 0.037, 0.030, 0.023, 0.018, 0.014, 0.010, 0.008, 0.006, 0.004, 0.003, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000, 0.000},
                    {0.517, 0.483, 0.448, 0.414, 0.381, 0.348, 0.317, 0.286, 0.257, 0.230, 0.204, 0.180, 0.158, 0.137, 0.118, 0.102, 0.086, 0.073, 0.061, 0.051, 0.042, 0.034, 0.027, 0.022, 0.017, 0.013, 0.010, 0.008, 0.006, 0.004, 0.003, 0.002, 0.002, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000}},
            {{0.500, 0.466, 0.432, 0.398, 0.365, 0.333, 0.302, 0.273, 0.245, 0.218, 0.193, 0.170, 0.149, 0.129, 0.111, 0.095, 0.081, 0.068, 0.057, 0.047, 0.039, 0.031, 0.025, 0.020, 0.016, 0.012, 0.009, 0.007, 0.005, 0.004, 0.003, 0.002, 0.001, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000},
                    {0.516, 0.484, 0.452, 0.421, 0.390, 0.360, 0.330, 0.302, 0.274, 0.248, 0.223, 0.200, 0.178, 0.158, 0.139, 0.121, 0.106, 0.091, 0.078, 0.067, 0.056, 0.047, 0.039, 0.033, 0.027, 0.022, 0.017, 0.014, 0.011, 0.009, 7.000, 0.005, 0.004, 0.003, 0.002, 0.001, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000}},
            {{0.515, 0.485, 0.456, 0.427, 0.398, 0.370, 0.342, 0.315, 0.289, 0.264, 0.241, 0.218, 0.197, 0.176, 0.157, 0.140, 0.124, 0.109, 0.095, 0.083, 0.072, 0.062, 0.053, 0.045, 0.038, 0.032, 0.026, 0.022, 0.018, 0.014, 0.012, 0.009, 0.007, 0.006, 0.004, 0.003, 0.003, 0.002, 0.001, 0.001, 0.001, 0.001, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000}},
    };
}
