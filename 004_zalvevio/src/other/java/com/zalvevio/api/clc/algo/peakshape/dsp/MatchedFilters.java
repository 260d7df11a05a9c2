/*
 * Learns linear detection filters from sets of equal-length profiles and measures how well they
 * separate two classes. The matched filter is the mean profile or the difference of the class
 * means. The Hotelling observer multiplies that vector by an inverted covariance matrix whose
 * small eigenvalues are raised to a floor chosen by getOptimalNumberOfEigenvalues. The covariance
 * helpers eigendecompose a symmetric matrix, change its eigenvalues and rebuild it as Q·L·Qᵀ; they
 * differ in whether they clamp, invert or flatten the eigenvalues. The SNR and AUC methods score a
 * filter by its dot products with profiles or class vectors.
 */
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

public final class MatchedFilters {
	private static final String ERROR_NO_PROFILES = "No profiles were provided to learn the filter";
	/**
	 * Largest eigenvalue magnitude below which the spectrum is treated as all-zero and the floor
	 * becomes 1.0.
	 */
	private static final double TOO_SMALL = 1E-16;

	/**
	 * Regularizes S in place and returns k, the number of eigenvalues kept as signal, with n as
	 * the sample count. Eigenvalues below lambdas[k-1] are raised to it. When k is 0 the floor is
	 * the mean of the largest min(n, d) magnitudes, or 1.0 if even the largest is under TOO_SMALL.
	 */
	public static int optimizeCovarianceMatrix(Matrix S, int n) {
		LinearAlgebra.replaceNaNs(S.getEntries(), 0);
		int d = S.numRows();
		EigenvalueDecomposition eig = new EigenvalueDecomposition(S);
		Matrix Q = eig.getV();
		Matrix L = eig.getD();
		double[] lambdas = Arrays.copyOf(eig.getRealEigenvalues(), d);

		// prepare eigenvalues for thresholding
		for (int i = 0; i < d; i++) {
			// Magnitudes are sorted descending next, because getOptimalNumberOfEigenvalues treats
			// each k as splitting off the largest k.
			lambdas[i] = Math.abs(lambdas[i]);
		}
		Arrays.sort(lambdas);
		ArrayTools.reverse(lambdas);

		double threshold;
		int k = MatchedFilters.getOptimalNumberOfEigenvalues(n, lambdas);
		if (k == 0) {
			if (lambdas[0] < MatchedFilters.TOO_SMALL) {
				threshold = 1.0;
			} else {
				threshold = LinearAlgebra.mean(lambdas, 0, Math.min(n, lambdas.length));
			}
		} else {
			threshold = lambdas[k - 1];
		}
		for (int i = 0; i < d; i++) {
			// L holds the signed eigenvalues, so negative ones are lifted to the floor too.
			if (L.getEntry(i, i) < threshold) {
				L.setEntry(i, i, threshold);
			}
		}

		// X = Q * L * inv(Q);
		Matrix qt = Q.getTranspose();
		Q.multiply(L);
		Q.multiply(qt);

		// Writes the rebuilt matrix back so the caller's S holds the regularized version.
		LinearAlgebra.setEntries(S, Q.getEntries());
		return k;
	}

	/**
	 * Uses the same eigenvalue floor as optimizeCovarianceMatrix, then inverts each clamped
	 * eigenvalue, so the returned matrix approximates inv(S) without dividing by near-zero
	 * eigenvalues.
	 */
	public static Matrix optimizeInvertCovarianceMatrix(Matrix S, int n) {
		LinearAlgebra.replaceNaNs(S.getEntries(), 0);
		int d = S.numRows();
		EigenvalueDecomposition eig = new EigenvalueDecomposition(S);
		Matrix Q = eig.getV();
		Matrix L = eig.getD();
		double[] lambdas = Arrays.copyOf(eig.getRealEigenvalues(), d);

		// prepare eigenvalues for thresholding
		for (int i = 0; i < d; i++) {
			lambdas[i] = Math.abs(lambdas[i]);
		}
		Arrays.sort(lambdas);
		ArrayTools.reverse(lambdas);

		double threshold;
		int k = MatchedFilters.getOptimalNumberOfEigenvalues(n, lambdas);
		if (k == 0) {
			if (lambdas[0] < MatchedFilters.TOO_SMALL) {
				threshold = 1.0;
			} else {
				threshold = LinearAlgebra.mean(lambdas, 0, Math.min(n, lambdas.length));
			}
		} else {
			threshold = lambdas[k - 1];
		}
		for (int i = 0; i < d; i++) {
			if (L.getEntry(i, i) < threshold) {
				L.setEntry(i, i, threshold);
			}
			// The clamp just above keeps this divisor no smaller than the floor.
			L.setEntry(i, i, 1 / L.getEntry(i, i));
		}

		// X = Q * L * inv(Q);
		Matrix qt = Q.getTranspose();
		Q.multiply(L);
		Q.multiply(qt);

		return Q;
	}

	/**
	 * Selects a model order from descending lambdas. For each k, n·(d−k) multiplies log(arithmetic
	 * mean) minus mean(log) of the tail, which is zero when the tail eigenvalues are equal, and a
	 * penalty grows with k. Example: lambdas {4,1} and n=10 give V[0]≈20·0.223≈4.46 and
	 * V[1]=0+3·√(10·ln10)≈14.4, so 0 is returned.
	 */
	public static int getOptimalNumberOfEigenvalues(int n, final double[] lambdas) {
		int d = lambdas.length;
		double[] logLambdas = new double[d];
		for (int i = 0; i < d; i++) {
			logLambdas[i] = Math.log(lambdas[i]);
		}

		double[] V = new double[d + 1];
		for (int k = 0; k <= d; k++) {
			V[k] = Math.log(LinearAlgebra.sum(lambdas, k, lambdas.length) / (d - k));
			V[k] -= LinearAlgebra.sum(logLambdas, k, lambdas.length) / (d - k);
			V[k] *= n * (d - k);
			V[k] += k * ((2 * d) - k) * Math.sqrt(n * Math.log(n));
		}

		int k = 0;
		double vk = V[0];
		for (int i = 1; i < V.length; i++) {
			// V[d] is always NaN because its factor n·(d−k) is zero, so it is skipped; if V[0] is
			// NaN, no later value compares below it and 0 is returned.
			if ((!Double.isNaN(V[i])) && (V[i] < vk)) {
				vk = V[i];
				k = i;
			}
		}
		return k;
	}

	/**
	 * Replaces every eigenvalue with one noise level sigma, the mean of the first min(n, d)
	 * magnitudes in the decomposition's own unsorted order. The result Q·(1/sigma)·Qᵀ is the
	 * identity scaled by 1/sigma for orthonormal Q.
	 */
	public static Matrix correctNoiseInvertCovarianceMatrix(Matrix S, int n) {
		LinearAlgebra.replaceNaNs(S.getEntries(), 0);
		int d = S.numRows();
		EigenvalueDecomposition eig = new EigenvalueDecomposition(S);
		Matrix Q = eig.getV();
		Matrix L = eig.getD();
		double[] lambdas = Arrays.copyOf(eig.getRealEigenvalues(), d);
		for (int i = 0; i < d; i++) {
			lambdas[i] = Math.abs(lambdas[i]);
		}
		double sigma = LinearAlgebra.mean(lambdas, 0, Math.min(n, lambdas.length));
		for (int i = 0; i < d; i++) {
			L.setEntry(i, i, sigma);
			L.setEntry(i, i, 1 / L.getEntry(i, i));
		}

		// X = Q * L * inv(Q);
		Matrix qt = Q.getTranspose();
		Q.multiply(L);
		Q.multiply(qt);

		return Q;
	}

	public static DSPChunk buildMatchedFilter(final ProfileList profiles) {
		if ((profiles == null) || (profiles.size() == 0)) {
			throw new IllegalArgumentException(MatchedFilters.ERROR_NO_PROFILES);
		}
		return DSPChunk.wrap(LinearAlgebra.colMean(profiles));
	}

	/**
	 * Builds a difference-of-means filter; with no negatives it falls back to the positive mean,
	 * and it rejects profile lengths that differ.
	 */
	public static DSPChunk buildMatchedFilter(final ProfileList positiveProfiles, final ProfileList negativeProfiles) {
		if ((positiveProfiles == null) || (positiveProfiles.size() == 0)) {
			throw new IllegalArgumentException(MatchedFilters.ERROR_NO_PROFILES);
		}
		if ((negativeProfiles == null) || (negativeProfiles.size() == 0)) {
			return MatchedFilters.buildMatchedFilter(positiveProfiles);
		}
		if (positiveProfiles.getProfileSize() != negativeProfiles.getProfileSize()) {
			throw new IllegalArgumentException("Wrong matrix size");
		}
		double[] w = LinearAlgebra.colMean(positiveProfiles);
		// w is also the output, so it becomes mean(positive) − mean(negative).
		LinearAlgebra.sub(w, LinearAlgebra.colMean(negativeProfiles), w);
		return DSPChunk.wrap(DSPDataType.REAL_VECTOR, w);
	}

	public static DSPChunk buildHotellingObserver(final ProfileList profiles) {
		if ((profiles == null) || (profiles.size() == 0)) {
			throw new IllegalArgumentException(MatchedFilters.ERROR_NO_PROFILES);
		}
		int n = profiles.size();
		SimpleMatrix Sb = new SimpleMatrix(LinearAlgebra.covarianceMatrix(profiles));
		Matrix Sbi = MatchedFilters.optimizeInvertCovarianceMatrix(Sb, n);
		Sbi.multiply(LinearAlgebra.colMean(profiles));
		return DSPChunk.wrap(DSPDataType.REAL_VECTOR, Sbi.toArray());
	}

	public static DSPChunk buildHotellingObserver(final ProfileList positiveProfiles, final ProfileList negativeProfiles) {
		if ((positiveProfiles == null) || (positiveProfiles.size() == 0)) {
			throw new IllegalArgumentException(MatchedFilters.ERROR_NO_PROFILES);
		}
		if ((negativeProfiles == null) || (negativeProfiles.size() == 0)) {
			return MatchedFilters.buildHotellingObserver(positiveProfiles);
		}
		if (positiveProfiles.getProfileSize() != negativeProfiles.getProfileSize()) {
			throw new IllegalArgumentException("Wrong matrix size");
		}

		int n1 = positiveProfiles.size();
		int n2 = negativeProfiles.size();
		Matrix S1 = new SimpleMatrix(LinearAlgebra.covarianceMatrix(positiveProfiles));
		Matrix S2 = new SimpleMatrix(LinearAlgebra.covarianceMatrix(negativeProfiles));
		// Each class covariance is regularized with its own sample count before the two are
		// averaged into a pooled estimate.
		MatchedFilters.optimizeCovarianceMatrix(S1, n1);
		MatchedFilters.optimizeCovarianceMatrix(S2, n2);
		S1.add(S2);
		S1.multiply(0.5);

		// The pooled matrix is inverted with n1 + min(n1, n2) samples; for example, n1=30 and
		// n2=10 give 40.
		Matrix Sb = MatchedFilters.optimizeInvertCovarianceMatrix(S1, n1 + Math.min(n1, n2));
		double[] x1 = LinearAlgebra.colMean(positiveProfiles);
		LinearAlgebra.sub(x1, LinearAlgebra.colMean(negativeProfiles), x1);
		Sb.multiply(x1);

		return DSPChunk.wrap(DSPDataType.REAL_VECTOR, Sb.toArray());
	}

	/**
	 * Takes the square root of the filter's dot product with the difference of the two vectors.
	 * For a Hotelling filter built from those class means, this is their Mahalanobis distance. A
	 * negative dot product yields NaN.
	 */
	public static final double getSNR(final DSPChunk chunk, final double[] positiveProfiles, final double[] negativeProfiles) {
		return Math.sqrt(LinearAlgebra.dot(LinearAlgebra.sub(positiveProfiles, negativeProfiles), chunk.data));
	}

	public static final double getEstimatedAUCROC(final DSPChunk chunk, final double[] positiveProfiles, final double[] negativeProfiles) {
		// 0.5·(1 + erf(snr/2)) equals Φ(snr/√2), the AUC of two equal-variance normal score
		// distributions; an snr of 0 gives 0.5.
		return 0.5 * (1 + Erf.erf(getSNR(chunk, positiveProfiles, negativeProfiles) / 2.0));
	}

	/**
	 * Computes an empirical AUC: each profile is scored by its dot product with the filter, and
	 * both score lists go to calculateAUCROC.
	 */
	public static final double getAUCROC(final DSPChunk chunk, final ProfileList positiveProfiles, final ProfileList negativeProfiles) {
		final List<Double> positives = CreateList.of();
		final List<Double> negatives = CreateList.of();

		for (double[] profile : positiveProfiles) {
			positives.add(LinearAlgebra.dot(profile, chunk.data));
		}
		for (double[] profile : negativeProfiles) {
			negatives.add(LinearAlgebra.dot(profile, chunk.data));
		}

		return (MachineLearningUtils.calculateAUCROC(positives, negatives, false));
	}

}
