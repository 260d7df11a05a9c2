/*
 * Maps integer positions, or rounded real ones, to standard normal scores taken from a histogram
 * of counts. The counts are accumulated, and each bin gets the normal quantile at the midpoint of
 * its cumulative interval. Positions past the last nonzero bin take the last bin's score, and
 * all-zero input shares the single-zero instance ALL_ZERO.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

public final class QuantileNormalization implements PKSBoundedInputNormalizer {
	private static final double TOLERANCE = 1e-16;
	private static final QuantileNormalization ALL_ZERO = new QuantileNormalization(new double[]{0});
	final double[] quantileNorm;

	private QuantileNormalization(double[] quantileNorm) {
		this.quantileNorm = quantileNorm;
	}
	
	@Override
	public final double normalize(int v) {
		// Positions at or beyond the table's end take the last entry's value.
		return v < quantileNorm.length ? quantileNorm[v] : quantileNorm[quantileNorm.length-1];
	}
	
	@Override
	public final double normalize(double v) {
		// Math.round rounds halves up, so 2.5 reads bin 3 and 2.4 reads bin 2.
		final int i = (int)Math.round(v);
		return normalize(i);
	}
	
	public final double[] normalize(int[] v) {
		double[] r = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = normalize(v[i]);
		}
		return r;
	}
	
	public final double[] normalize(double[] v) {
		double[] r = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = normalize(v[i]);
		}
		return r;
	}
	
	public static final QuantileNormalization fromCounts(int[] counts) {
		int n = counts.length;
		// Trailing empty bins are trimmed: {3,1,0,0} gives n = 2, so every position from 1 up maps
		// to bin 1's score.
		while (n > 0 && counts[n-1] == 0) {
			n--;
		}
		if (n == 0) {
			return ALL_ZERO;
		}
		double[] cdf = LinearAlgebra.cdf(counts);
		return fromCdf(cdf, n);
	}
	
	public static final QuantileNormalization fromCounts(double[] counts) {
		double[] cdf = Arrays.copyOf(counts, counts.length);
		LinearAlgebra.replaceNaNs(cdf, 0);
		int n = counts.length;
		while (n > 0 && counts[n-1] < TOLERANCE) {
			n--;
		}
		if (n == 0) {
			return ALL_ZERO;
		}
		// The cumulative sums are written in place into the NaN-free copy, and the caller's array
		// is left unchanged.
		LinearAlgebra.cdf(cdf, cdf);
		return fromCdf(cdf, n);
	}
	
	public static final QuantileNormalization fromCdf(double[] cdf, int n) {
		final double[] qnorm = new double[n];
		NormalDistribution nd = new NormalDistribution();
		// The first bin's midpoint lies between 0 and cdf[0], hence the halving.
		qnorm[0] = nd.inverseCumulativeProbability(cdf[0]/2.0);
		for (int i = 1; i < n; i++) {
			qnorm[i] = nd.inverseCumulativeProbability((cdf[i]+cdf[i-1])/2.0);
			// Filling from the first infinite or NaN quantile keeps every later position at the
			// last finite score.
			if (Double.isInfinite(qnorm[i]) || Double.isNaN(qnorm[i])) {
				Arrays.fill(qnorm, i, n, i > 0 ? qnorm[i-1] : 0);
				break;
			}
		}
		return new QuantileNormalization(qnorm);
	}
	
}
