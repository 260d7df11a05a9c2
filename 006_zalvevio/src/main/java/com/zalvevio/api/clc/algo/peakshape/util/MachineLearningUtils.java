/*
 * Statistical helpers for scoring: the area under a ROC curve from two samples of scores, standard
 * normal quantiles and one-sided p-values computed through Erf, and conversion of a density
 * histogram into normal scores. getQuantileOfNormal hands probabilities below 1e-12 to qnormSmallX
 * instead of the erfInv formula.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.special.Erf;

public final class MachineLearningUtils {

	/**
	 * Sorts all scores ascending, negated unless smallValueOptimal, then walks the ROC curve with
	 * positives stepping y and negatives stepping x, summing trapezoids; an empty sample on either
	 * side gives 0.5.
	 */
	public static double calculateAUCROC(Collection<? extends Number> pos, Collection<? extends Number> neg, boolean smallValueOptimal) {
		final int nE = pos.size();
		final int nC = neg.size();
		if (nC <= 0 || nE <= 0) {
			return 0.5;
		}
		
		List<Pair<Double,Boolean>> exps = CreateList.of();
		for (Number v : pos) {
			double d = v.doubleValue();
			exps.add(Pair.of(smallValueOptimal ? d : -d, true));
		}
		for (Number v : neg) {
			double d = v.doubleValue();
			exps.add(Pair.of(smallValueOptimal ? d : -d, false));
		}
		Collections.sort(exps, Pair.<Double,Boolean>leftComparator());
		
		// For example, 2 negatives and 4 positives give xstep 0.5 and ystep 0.25.
		final double xstep = 1.0 / nC;
		final double ystep = 1.0 / nE;
		double auc = 0, x = 0.0, y = 0.0;
		for (int i = 0; i < exps.size(); i++) {
			double dx = 0.0;
			double dy = 0.0;
			double vv = exps.get(i).left();
			// tied values are accumulated into one step
			while (true) {
				if (exps.get(i).right()) {
					dy += ystep;
				} else {
					dx += xstep;
				}
				if (i < exps.size()-1 && exps.get(i+1).left() == vv) {
					i++;
				} else {
					break;
				}
			}
			// A tied group holding both kinds adds a diagonal segment, so it earns half credit:
			// one positive tied with one negative at the start adds 1 × (0 + 0.5) = 0.5.
			auc += dx * (y + dy/2.0);
			x += dx;
			y += dy;
		}
		// After the loop x and y should already be 1, so this step adds only rounding remainders.
		double dx = 1.0-x;
		double dy = 1.0-y;
		auc += dx * (y + dy/2.0);
		assert Math.abs(x - 1.0) < 1e-10;
		assert Math.abs(y - 1.0) < 1e-10;
		assert auc >= -1e-10 && auc <= 1.0000000001;
		if (auc < 0.0) {
			auc = 0.0;
		} else if (auc > 1.0) {
			auc = 1.0;
		}
		return auc;
	}

	public static final double getZtestQuantile(double alpha) {
		// Negated, so an alpha of 0.05 gives the positive upper-tail critical value of about
		// 1.645.
		return -getQuantileOfNormal(alpha);
	}

	/**
	 * Quantile of the standard normal distribution; very small x use a rational approximation.
	 */
	public static final double getQuantileOfNormal(double x) {
		return (x < 1e-12) ? qnormSmallX(x) : Math.sqrt(2.0) * Erf.erfInv(2.0 * x - 1.0);
	}

	public static final double getOneSidedZtestPvalue(double alpha) {
		// Computes P(Z > alpha) for a standard normal Z, so alpha is a z statistic here; 0 gives
		// 0.5.
		return Erf.erfc(alpha/Math.sqrt(2.0))/2.0;
	}
	
	/**
	 * NaNs become 0 and a sum below 1e-16 yields all zeros; otherwise each bin maps to the normal
	 * quantile at the midpoint of its cumulative interval.
	 */
	public static final double[] quantileNormalizePdf(final double[] pdf) {
		LinearAlgebra.replaceNaNs(pdf, 0);
		if (LinearAlgebra.sum(pdf) < 1e-16) {
			return new double[pdf.length]; 
		} else {
			final double[] cdf = LinearAlgebra.cdf(pdf, new double[pdf.length]);
			final double[] qnorm = new double[cdf.length];
			NormalDistribution nd = new NormalDistribution();
			qnorm[0] = nd.inverseCumulativeProbability(cdf[0]/2.0);
			for (int i = 1; i < cdf.length; i++) {
				qnorm[i] = nd.inverseCumulativeProbability((cdf[i]+cdf[i-1])/2.0);
				// Once a quantile becomes infinite or NaN, the remaining bins repeat the last
				// finite value.
				if (Double.isInfinite(qnorm[i]) || Double.isNaN(qnorm[i])) {
					Arrays.fill(qnorm, i, qnorm.length, i > 0 ? qnorm[i-1] : 0.0);
					break;
				}
			}
			return qnorm;
		}
	}
	
	
	
	static final double qnormSmallX( double d ) {
		if( d == 0 ) 
			return Double.NEGATIVE_INFINITY;
	    double vals[] = new double[]{ -0.007784894002430293,
	      -0.3223964580411365,

	      -2.400758277161838,
	      -2.549732539343734,
	      4.374664141464968,
	      2.938163982698783};

	    double part1val[] = new double[]{0.007784695709041462,
	      0.3224671290700398,

	      2.445134137142996,
	      3.754408661907416
	    };
	    // The polynomial ratio below is evaluated in t = sqrt(-2 ln d); d equal to 0 was already
	    // returned as negative infinity.
	    d = Math.sqrt(-2 * Math.log(d));
	    double z = (((((vals[0]*d + vals[1])*d + vals[2])*d + vals[3])*d + vals[4])*d + vals[5]) / ((((part1val[0]*d + part1val[1])*d + part1val[2])*d + part1val[3])*d + 1);
	    return z;
	}
	
}
