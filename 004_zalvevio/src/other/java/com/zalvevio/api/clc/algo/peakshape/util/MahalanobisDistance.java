/*
 * Fits a set of equal-length reference profiles, each optionally normalized, to a mean vector and
 * a matrix derived from their covariance. It then scores test profiles by the square root of a
 * quadratic form of their deviation from that mean. The matrix comes from
 * MatchedFilters.optimizeInvertCovarianceMatrix, and its entries are used directly in scoring. The
 * largest real eigenvalue is kept so that the 01 variant can scale its score. The static helpers
 * build a normalized model and return one score per test profile, in iteration order.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.base.math.matrix.EigenvalueDecomposition;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.MatchedFilters;

import java.util.Arrays;

public class MahalanobisDistance {

    /**
     * When true, each reference profile and each test vector is passed through
     * LinearAlgebra.normalize with argument 2 before use.
     */
    private final boolean normalize;
    private final double[] mean;
    private final double[][] cov;
    /**
     * Largest real eigenvalue of the scoring matrix; it serves as the divisor in
     * getMahalanobisDistance01.
     */
    private final double maxEig;

    public MahalanobisDistance(ProfileList reference, boolean normalize) {
        this.normalize = normalize;

        Matrix cov0;
        // An empty reference gives a zero mean and a SimpleMatrix built from the profile size in
        // place of fitted statistics.
        if (reference.size() > 0) {
            double[][] adjusted;

            if (normalize) {
                // Profiles are copied first so that normalizing does not alter the reference's own
                // arrays; each profile must fit within getProfileSize entries for arraycopy to
                // succeed.
                adjusted = new double[reference.size()][reference.getProfileSize()];
                int i = 0;
                for (double[] ro : reference) {
                    System.arraycopy(ro, 0, adjusted[i], 0, ro.length);
                    normalize(adjusted[i]);
                    ++i;
                }
            } else {
                adjusted = LinearAlgebra.toMatrix(reference.iterator());
            }

            cov0 = MatchedFilters.optimizeInvertCovarianceMatrix(new SimpleMatrix(LinearAlgebra.covarianceMatrix(adjusted)), reference.size());
            mean = LinearAlgebra.colMean(adjusted);
        } else {
            cov0 = new SimpleMatrix(reference.getProfileSize());
            mean = new double[reference.getProfileSize()];
        }
        maxEig = ArrayTools.max(new EigenvalueDecomposition(cov0).getRealEigenvalues());
        cov = cov0.getEntries();
    }

    void normalize(double[] adjusted) {
        LinearAlgebra.normalize(adjusted, 2);
    }

    public double getMahalanobisDistance(double[] test) {
        if (test == null || test.length != mean.length) {
            throw new IllegalArgumentException("Wrong dimensions");
        }
        // Working on a copy keeps the caller's array unchanged by normalization and mean
        // subtraction.
        double[] adjusted = Arrays.copyOf(test, test.length);
        if (normalize) {
            normalize(adjusted);
        }
        // The output array is the input array, so the mean is subtracted in place.
        LinearAlgebra.sub(adjusted, mean, adjusted);
        return Math.sqrt(LinearAlgebra.quadraticForm(adjusted, cov));
    }

    public double getMahalanobisDistance01(double[] test) {
        if (test == null || test.length != mean.length) {
            throw new IllegalArgumentException("Wrong dimensions");
        }
        double[] adjusted = Arrays.copyOf(test, test.length);
        if (normalize) {
            LinearAlgebra.normalize(adjusted, 2);
        }
        LinearAlgebra.sub(adjusted, mean, adjusted);
        // The deviation is normalized once more before the quadratic form, and the result is
        // divided by maxEig before the square root.
        LinearAlgebra.normalize(adjusted, 2);

        return Math.sqrt(LinearAlgebra.quadraticForm(adjusted, cov) / maxEig);
    }

    public static double[] getMahalanobisDistances(ProfileList model, ProfileList test) {
        // Both helpers always normalize; entry i is the score of the i-th test profile.
        MahalanobisDistance md = new MahalanobisDistance(model, true);
        int i = 0;
        double[] ma = new double[test.size()];
        for (double[] ts : test) {
            ma[i++] = md.getMahalanobisDistance(ts);
        }
        return ma;
    }

    public static double[] getMahalanobisDistances01(ProfileList model, ProfileList test) {
        MahalanobisDistance md = new MahalanobisDistance(model, true);
        int i = 0;
        double[] ma = new double[test.size()];
        for (double[] ts : test) {
            ma[i++] = md.getMahalanobisDistance01(ts);
        }
        return ma;
    }

}
