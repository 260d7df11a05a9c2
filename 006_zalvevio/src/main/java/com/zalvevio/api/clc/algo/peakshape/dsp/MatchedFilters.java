package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.matrix.EigenvalueDecomposition;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.special.Erf;

/**
 * Methods related to learning Matched Filters
 */
public final class MatchedFilters {

    private static final String ERROR_NO_PROFILES = "No profiles were provided to learn the filter";
    private static final double TOO_SMALL = 1e-16;

    /**
     * Optimizes a covariance Matrix by finding the indistinguishable eigenvalues
     * @param cov the covariance matrix, replaced in place by the optimized matrix
     * @param n a bound for the number of samples
     * @return the optimal number of eigenvalues that contains signal
     */
    public static int optimizeCovarianceMatrix(Matrix cov, int n) {
        // NaN covariance entries are zeroed before the eigendecomposition.
        LinearAlgebra.replaceNaNs(cov.getEntries(), 0);

        int rows = cov.numRows();
        EigenvalueDecomposition eigv = new EigenvalueDecomposition(cov);
        Matrix mV = eigv.getV();
        Matrix mD = eigv.getD();
        // Sorting a copy keeps the eigenvalues in mD paired with the columns of mV.
        double[] eigs = Arrays.copyOf(eigv.getRealEigenvalues(), rows);
        for (int i = 0; i<rows; ++i) {
            // Magnitudes, because getOptimalNumberOfEigenvalues takes their logarithm.
            eigs[i] = Math.abs(eigs[i]);
        }
        // Descending order, as getOptimalNumberOfEigenvalues expects.
        Arrays.sort(eigs);
        ArrayTools.reverse(eigs);

        int optimalK = getOptimalNumberOfEigenvalues(n, eigs);
        double noiseEigenValue;
        if (optimalK == 0) {
            // If even the largest eigenvalue is below 1e-16, the floor is 1 rather than a
            // near-zero value.
            if (eigs[0] < TOO_SMALL) {
                noiseEigenValue = 1;
            } else {
                noiseEigenValue = LinearAlgebra.mean(eigs, 0, Math.min(n, eigs.length));
            }
        } else {
            // Floor at the smallest eigenvalue still counted as signal; anything weaker is raised
            // to it.
            noiseEigenValue = eigs[optimalK - 1];
        }

        for (int k = 0; k < rows; k++) {
            // Compares signed diagonal entries, so negative eigenvalues are lifted to the floor as
            // well.
            if (mD.getEntry(k, k) < noiseEigenValue) {
                mD.setEntry(k, k, noiseEigenValue);
            }
        }

        // The transpose is taken first because the multiplies below change mV in place, giving V *
        // D * V^T.
        Matrix mVt = mV.getTranspose();
        mV.multiply(mD);
        mV.multiply(mVt);

        // The result is written back into the caller's matrix.
        LinearAlgebra.setEntries(cov, mV.getEntries());

        return optimalK;
    }

    /**
     * Optimizes a covariance Matrix by finding the indistinguishable eigenvalues and inverts it
     * @param cov the covariance matrix
     * @param n a bound for the number of samples
     * @return the inverse of the optimized covariance matrix
     */
    public static Matrix optimizeInvertCovarianceMatrix(Matrix cov, int n) {
        LinearAlgebra.replaceNaNs(cov.getEntries(), 0);

        int rows = cov.numRows();
        EigenvalueDecomposition eigv = new EigenvalueDecomposition(cov);
        Matrix mV = eigv.getV();
        Matrix mD = eigv.getD();
        double[] eigs = Arrays.copyOf(eigv.getRealEigenvalues(), rows);
        for (int i = 0; i<rows; ++i) {
            eigs[i] = Math.abs(eigs[i]);
        }

        Arrays.sort(eigs);
        ArrayTools.reverse(eigs);

        int optimalK = getOptimalNumberOfEigenvalues(n, eigs);
        double noiseEigenValue;
        if (optimalK == 0) {
            if (eigs[0] < TOO_SMALL) {
                noiseEigenValue = 1;
            } else {
                noiseEigenValue = LinearAlgebra.mean(eigs, 0, Math.min(n, eigs.length));
            }
        } else {
            noiseEigenValue = eigs[optimalK - 1];
        }


        for (int k = 0; k < rows; k++) {
            if (mD.getEntry(k, k) < noiseEigenValue) {
                mD.setEntry(k, k, noiseEigenValue);
            }
            // For a symmetric matrix V is orthogonal, so V * D^-1 * V^T is the inverse; flooring
            // first caps each reciprocal at 1/noiseEigenValue.
            mD.setEntry(k, k, 1 / mD.getEntry(k, k));
        }

        Matrix mVt = mV.getTranspose();
        mV.multiply(mD);
        mV.multiply(mVt);

        return mV;

    }

    /**
     * Finds the number of eigenvalues that are distinguishable from noise
     * @param n a bound for the number of samples
     * @param eigs the absolute eigenvalues, sorted in descending order
     * @return the optimal number of eigenvalues that contains signal
     */
    public static int getOptimalNumberOfEigenvalues(int n, double[] eigs) {
        int rows = eigs.length;
        double[] leigs = new double[rows];
        for (int i = 0; i<rows; ++i) {
            // A zero eigenvalue gives -Infinity here, which makes the cost of every tail
            // containing it non-finite.
            leigs[i] = Math.log(eigs[i]);
        }

        double cost[] = new double[rows+1];
        for (int k = 0; k <= rows; k++) {
            // cost[k] = n*(rows-k)*log(arithmetic mean / geometric mean of eigs[k..]) plus the
            // penalty k*(2*rows-k)*sqrt(n*ln n). The first term is 0 when the remaining
            // eigenvalues are equal. Example: rows 3, n 10 gives penalties 0, 24.0, 38.4, 43.2; n
            // 1 gives no penalty.
            cost[k] = Math.log(LinearAlgebra.sum(eigs, k, eigs.length)/(rows - k));
            cost[k] -= LinearAlgebra.sum(leigs, k, eigs.length)/(rows - k);
            cost[k] *= n*(rows - k);
            cost[k] += k*(2*rows - k)*Math.sqrt(n*Math.log(n));
        }

        int optimalK = 0;
        double minCost = cost[0];
        for (int k = 1; k < cost.length; k++) {
            // k = rows computes 0/0 and is skipped here. If cost[0] is NaN, no comparison succeeds
            // and 0 is returned.
            if (Double.isNaN(cost[k])) {
                continue;
            }
            if (cost[k] < minCost) {
                optimalK = k;
                minCost = cost[k];
            }
        }
        return optimalK;
    }

    /**
     * Replaces all eigenvalues of a covariance Matrix by the mean noise eigenvalue and inverts it
     * @param cov the covariance matrix
     * @param n a bound for the number of samples
     * @return the inverse of the corrected covariance matrix
     */
    public static Matrix correctNoiseInvertCovarianceMatrix(Matrix cov, int n) {
        LinearAlgebra.replaceNaNs(cov.getEntries(), 0);

        int rows = cov.numRows();
        EigenvalueDecomposition eigv = new EigenvalueDecomposition(cov);
        Matrix mV = eigv.getV();
        Matrix mD = eigv.getD();
        double[] eigs = Arrays.copyOf(eigv.getRealEigenvalues(), rows);
        for (int i = 0; i<rows; ++i) {
            eigs[i] = Math.abs(eigs[i]);
        }

        // eigs is not sorted here, so this is the mean of the first min(n, rows) magnitudes in
        // decomposition order. Every eigenvalue is replaced by it, so for orthogonal V the result
        // is the identity divided by that mean.
        double noiseEigenValue = LinearAlgebra.mean(eigs, 0, Math.min(n, eigs.length));


        for (int k = 0; k < rows; k++) {
            mD.setEntry(k, k, noiseEigenValue);
            mD.setEntry(k, k, 1 / mD.getEntry(k, k));
        }

        Matrix mVt = mV.getTranspose();
        mV.multiply(mD);
        mV.multiply(mVt);

        return mV;

    }

    /**
     * Build a Matched Filter using the Most Likely Estimator method.  The most likely estimator is the difference
     * between the two means.
     *
     * @param positiveProfiles the set to learn how to detect
     * @param negativeProfiles the set of negatives, to avoid (if null or empty, uses single-class method)
     * @return a Matched Filter to detect the positive profiles.  The welch weights are not applied.
     */
    public static DSPChunk buildMatchedFilter(ProfileList positiveProfiles, ProfileList negativeProfiles) {
        if (positiveProfiles == null || positiveProfiles.size() == 0) {
            throw new IllegalArgumentException(ERROR_NO_PROFILES);
        }
        if (negativeProfiles == null || negativeProfiles.size() == 0) {
            return buildMatchedFilter(positiveProfiles);
        }

        if (positiveProfiles.getProfileSize() != negativeProfiles.getProfileSize()) {
            throw new IllegalArgumentException("Wrong matrix size");
        }
        double[] posMean = LinearAlgebra.colMean(positiveProfiles);
        double[] negMean = LinearAlgebra.colMean(negativeProfiles);
        // Written into posMean: the filter is mean(positive) - mean(negative).
        LinearAlgebra.sub(posMean, negMean, posMean);

        return DSPChunk.wrap(DSPDataType.REAL_VECTOR, posMean);
    }

    /**
     * Build a Matched Filter from the positive profiles only; the filter is their mean.
     *
     * @param positiveProfiles the set to learn how to detect
     * @return a Matched Filter to detect the positive profiles.  The welch weights are not applied.
     */
    public static DSPChunk buildMatchedFilter(ProfileList positiveProfiles) {
        if (positiveProfiles == null || positiveProfiles.size() == 0) {
            throw new IllegalArgumentException(ERROR_NO_PROFILES);
        }

        double[] posMean = LinearAlgebra.colMean(positiveProfiles);

        return DSPChunk.wrap(posMean);
    }

    /**
     * Build Hotelling Observer filter from the positive profiles only, using their inverted optimized covariance
     * matrix applied to their mean.
     *
     * @param positiveProfiles the set to learn how to detect
     * @return a filter to detect the positive profiles, the welch weights are not applied.
     */
    public static DSPChunk buildHotellingObserver(ProfileList positiveProfiles) {
        if (positiveProfiles == null || positiveProfiles.size() == 0) {
            throw new IllegalArgumentException(ERROR_NO_PROFILES);
        }

        // The number of positive profiles serves as the sample bound n.
        int s = positiveProfiles.size();
        Matrix posCov = new SimpleMatrix(LinearAlgebra.covarianceMatrix(positiveProfiles));
        Matrix cov = optimizeInvertCovarianceMatrix(posCov, s);
        double[] posMean = LinearAlgebra.colMean(positiveProfiles);

        // After this multiply cov holds the filter C^-1 * mean.
        cov.multiply(posMean);
        DSPChunk filter = DSPChunk.wrap(DSPDataType.REAL_VECTOR, cov.toArray());
        return filter;
    }

    /**
     * Build Hotelling Observer filter using Hotelling's T^2 test, which assumes both negative and positive distributions
     * are multivariate normal with same covariance matrix.
     *
     * @param positiveProfiles the set to learn how to detect
     * @param negativeProfiles the set of negatives, to avoid (if null or empty, uses single-class method)
     * @return a filter to detect the positive profiles, the welch weights are not applied.
     */
    public static DSPChunk buildHotellingObserver(ProfileList positiveProfiles, ProfileList negativeProfiles) {
        if (positiveProfiles == null || positiveProfiles.size() == 0) {
            throw new IllegalArgumentException(ERROR_NO_PROFILES);
        }
        if (negativeProfiles == null || negativeProfiles.size() == 0) {
            return buildHotellingObserver(positiveProfiles);
        }

        if (positiveProfiles.getProfileSize() != negativeProfiles.getProfileSize()) {
            throw new IllegalArgumentException("Wrong matrix size");
        }
        int s = positiveProfiles.size();
        int c = negativeProfiles.size();
        Matrix posCov = new SimpleMatrix(LinearAlgebra.covarianceMatrix(positiveProfiles));
        Matrix negCov = new SimpleMatrix(LinearAlgebra.covarianceMatrix(negativeProfiles));

        // Each class covariance is floored in place with its own sample count before pooling.
        optimizeCovarianceMatrix(posCov, s);
        optimizeCovarianceMatrix(negCov, c);

        // Pooled covariance (posCov + negCov) / 2, kept in posCov.
        posCov.add(negCov);
        posCov.multiply(0.5);
        // The sample bound counts the positives plus at most as many negatives: s 20, c 5 gives
        // 25.
        Matrix cov = optimizeInvertCovarianceMatrix(posCov, s + Math.min(s, c));
        double[] posMean = LinearAlgebra.colMean(positiveProfiles);
        double[] negMean = LinearAlgebra.colMean(negativeProfiles);
        LinearAlgebra.sub(posMean, negMean, posMean);

        // Filter = pooled inverse covariance * (posMean - negMean).
        cov.multiply(posMean);
        DSPChunk filter = DSPChunk.wrap(DSPDataType.REAL_VECTOR, cov.toArray());
        return filter;
    }

    /**
     * Get the estimated signal-to-noise ratio (SNR) for the output of the filter using the full covariance to estimate
     * noise variance
     */
    public static final double getSNR(DSPChunk hotellingFilter, double[] posMean, double[] negMean) {
        double[] m = LinearAlgebra.sub(posMean, negMean);
        // For a filter built as Sigma^-1 * m from the same means, this is sqrt(m^T Sigma^-1 m); a
        // negative dot product gives NaN.
        double snr = Math.sqrt(LinearAlgebra.dot(m, hotellingFilter.data));
        return snr;
    }

    /**
     * Estimates the AUCROC of the filter from its SNR as 0.5*(1 + erf(snr/2)).
     */
    public static final double getEstimatedAUCROC(DSPChunk hotellingFilter, double[] posMean, double[] negMean) {
        double snr = getSNR(hotellingFilter, posMean, negMean);
        // snr 0 gives 0.5, and snr 2 gives about 0.92.
        return 0.5 * (1. + Erf.erf(snr/2.));
    }

    /**
     *
     * @param hotellingFilter the Hotelling Observer filter
     * @param posProfiles a list of positive profiles
     * @param negProfiles a list of negative profiles
     * @return the AUCROC computed from the filter responses on the positive and negative profiles
     */
    public static final double getAUCROC(DSPChunk hotellingFilter, ProfileList posProfiles, ProfileList negProfiles) {
        List<Double> pos = CreateList.of();
        List<Double> neg = CreateList.of();

        for (double[] posProfile : posProfiles) {
            // The filter response is the dot product of each profile with the filter.
            pos.add(LinearAlgebra.dot(posProfile, hotellingFilter.data));
        }

        for (double[] negProfile : negProfiles) {
            neg.add(LinearAlgebra.dot(negProfile, hotellingFilter.data));
        }

        double auc = MachineLearningUtils.calculateAUCROC(pos, neg, false);

        return auc;
    }
}
