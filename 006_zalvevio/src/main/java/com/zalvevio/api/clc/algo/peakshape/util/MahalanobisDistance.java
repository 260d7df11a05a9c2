/*
 * Builds a mean vector and a matrix from reference profiles, with the covariance matrix passed
 * through MatchedFilters.optimizeInvertCovarianceMatrix. A profile is then scored as the square
 * root of the quadratic form of its deviation from the mean. When normalize is set, reference and
 * queried profiles are first scaled to unit L2 length. The 01 variant scales the deviation to unit
 * length and divides by the matrix's largest eigenvalue. The static helpers build a normalizing
 * instance from one list and score each profile of another.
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
	private final boolean normalize;
	private final double[] mean;
	private final double[][] cov;
	private final double maxEig;
	
	public MahalanobisDistance(ProfileList profiles, boolean normalize) {
		this.normalize = normalize;
		Matrix sm;
		if (profiles.size() > 0) {
			double[][] np;
			if (normalize) {
				// Profiles are copied before normalizing so the list's own arrays are left
				// unchanged.
				np = new double[profiles.size()][profiles.getProfileSize()];
				int i = 0;
				for (double[] profile : profiles) {
					System.arraycopy(profile, 0, np[i], 0, profile.length);
					normalize(np[i]);
					i++;
				}
			} else {
				np = LinearAlgebra.toMatrix(profiles.iterator());
			}
			sm = MatchedFilters.optimizeInvertCovarianceMatrix(new SimpleMatrix(LinearAlgebra.covarianceMatrix(np)), profiles.size());
			mean = LinearAlgebra.colMean(np);
		} else {
			sm = new SimpleMatrix(profiles.getProfileSize());
			mean = new double[profiles.getProfileSize()];
		}
		EigenvalueDecomposition eigv = new EigenvalueDecomposition(sm);
		// maxEig is used only by getMahalanobisDistance01.
		maxEig = ArrayTools.max(eigv.getRealEigenvalues());
		cov = sm.getEntries();
	}

	
	void normalize(double[] x) {
		LinearAlgebra.normalize(x, 2);
	}
	
	public double getMahalanobisDistance(double[] x) {
		if (x == null || x.length != mean.length) {
			throw new IllegalArgumentException("Wrong dimensions");
		}
		// Working on a copy keeps the caller's array unchanged by normalization and mean
		// subtraction.
		final double[] xCopy = Arrays.copyOf(x, x.length);
		if (normalize) {
			normalize(xCopy);
		}
		LinearAlgebra.sub(xCopy, mean, xCopy);
		return Math.sqrt(LinearAlgebra.quadraticForm(xCopy, cov));
	}
	
	public double getMahalanobisDistance01(double[] x) {
		if (x == null || x.length != mean.length) {
			throw new IllegalArgumentException("Wrong dimensions");
		}
		final double[] xCopy = Arrays.copyOf(x, x.length);
		if (normalize) {
			LinearAlgebra.normalize(xCopy, 2);
		}
		LinearAlgebra.sub(xCopy, mean, xCopy);
		// For a symmetric matrix the quadratic form of a unit vector cannot exceed the largest
		// eigenvalue, so the ratio below is then at most 1.
		LinearAlgebra.normalize(xCopy, 2);
		return Math.sqrt(LinearAlgebra.quadraticForm(xCopy, cov)/maxEig);
	}
	
	public static double[] getMahalanobisDistances(ProfileList reference, ProfileList profiles) {
		// The reference is always normalized here, whatever the caller's profiles look like.
		final MahalanobisDistance md = new MahalanobisDistance(reference, true);
		double[] r = new double[profiles.size()];
		int i = 0;
		for (double[] p : profiles) {
			r[i++] = md.getMahalanobisDistance(p);
		}
		return r;
	}
	

	public static double[] getMahalanobisDistances01(ProfileList reference, ProfileList profiles) {
		final MahalanobisDistance md = new MahalanobisDistance(reference, true);
		double[] r = new double[profiles.size()];
		int i = 0;
		for (double[] p : profiles) {
			r[i++] = md.getMahalanobisDistance01(p);
		}
		return r;
	}
	

	
}
