package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.misc.Pair;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.special.Gamma;

/**
 * Provides cubic spline interpolation through a set of points, a method that replaces
 * tied x values by a single point with the average y value, and the gamma and negative binomial
 * distribution functions that the differential expression tests use.
 */
public final class StatisticsTools {
	
	private StatisticsTools() {
		// Cannot be instantiated
	}
	
	

	/**
	 * First melds all ties into single elements (with the average y), and then constructs a cubic polynomial spline
	 * through all elements.
	 * Inputs must be arrays of equal length, where originalX is sorted (that is, index b has strictly larger or equal value than index b- 1)
	 */

	public static PolynomialSplineFunction fMMSpline(final double[] originalX, final double[] originalY) {
				
		// Ties must be merged first. Equal x values would make an interval width d[i] zero and
		// break the divisions, and PolynomialSplineFunction needs strictly increasing knots.
		Pair<double[],double[]> xAndY = replaceTiesWithAverage(originalX, originalY);
		final double[] x = xAndY.left();
		final double[] y = xAndY.right();
		
		//At this point we have x in ascending order, with no ties.
		
		final int n = x.length;
		//x is nodal points (x-axis) where values are known
		//y is function values (y-axis) at the nodal points
		//b, c, and d are part of the spline equation
		double[] b = new double[x.length];
		double[] c = new double[x.length];
		double[] d = new double[x.length];
		int i;
		
		// This checks the count after merging, so input whose x values are all equal collapses to
		// one point and is rejected here.
		if (n < 2) {
			throw new IllegalArgumentException("The number of points must be greater than 1!");
		}
		if (n < 3) { // If we only have 2 points we draw one line through them
			b[0] = (y[1] - y[0]) / (x[1] - x[0]);
			b[1] = b[0];
			d[1] = 0;
			d[0] = 0;
			c[1] = 0;
			c[0] = 0;
			return createPolynomialSplineFunction(x, y, b, c, d);
		}
		int nminus1 = n - 1;
		// d holds interval widths and b the diagonal of the tridiagonal system. c first holds
		// slopes, then differences of adjacent slopes.
		d[0] = x[1] - x[0];
		c[1] = (y[1] - y[0]) / d[0];
		for (i = 1; i < nminus1; i++) {
			d[i] = x[i + 1] - x[i];
			b[i] = 2 * (d[i - 1] + d[i]);
			c[i + 1] = (y[i + 1] - y[i]) / d[i];
			c[i] = c[i + 1] - c[i];
		}
 
		b[0] = -d[0];
		b[nminus1] = -d[nminus1 - 1];
		c[nminus1] = 0;
		c[0] = 0;
		// With exactly three points the end right-hand sides stay 0. From four points on, they are
		// built from divided differences of the first four and last four points.
		if (n != 3) {
			c[0] = c[2] / (x[3] - x[1]) - c[1] / (x[2] - x[0]);
			c[nminus1] = c[nminus1 - 1] / (x[nminus1] - x[nminus1 - 2]) - c[nminus1 - 2] 
									/ (x[nminus1 - 1] - x[nminus1 - 3]);
			c[0] = c[0] * d[0] * d[0] / (x[3] - x[0]);
			c[nminus1] = -c[nminus1] * d[nminus1 - 1] * d[nminus1 - 1] / (x[nminus1] - x[nminus1 - 3]);
		}
		// Forward elimination of the tridiagonal system. Back substitution follows.
		for (i = 1; i < n; i++) {
			double t = d[i - 1] / b[i - 1];
			b[i] = b[i] - t * d[i - 1];
			c[i] = c[i] - t * c[i - 1];
		}
		c[nminus1] = c[nminus1] / b[nminus1];
		for (int ib = 1; ib < n; ib++) {
			i = nminus1 - ib;
			c[i] = (c[i] - d[i]  * c[i + 1]) / b[i];
		}
		b[nminus1] = (y[nminus1] - y[nminus1 - 1]) / d[nminus1 - 1] + d[nminus1 - 1] 
							* (c[nminus1 - 1] + 2 * c[nminus1]);
		// Each piece is turned into y + b*t + c*t^2 + d*t^3, where t is the distance from the
		// piece's left knot.
		for (i = 0; i < nminus1; i++) {
			b[i] = (y[i + 1] - y[i]) / d[i] - d[i] * (c[i + 1] + 2 * c[i]);
			d[i] = (c[i + 1] - c[i]) / d[i];
			c[i] = 3 * c[i];
		}
		c[nminus1] = 3 * c[nminus1];
		d[nminus1] = d[nminus1 - 1];
		
		return createPolynomialSplineFunction(x, y, b, c, d);
	}

	/**
	 * For ties in originalX (adjacent index) the mean of their respective values in originalY is found.
	 * 
	 * @param originalX the original x
	 * @param originalY the original y
	 * @return pair of a new strictly increasing x array and a y array where ties have been replaced as above
	 */
	public static Pair<double[],double[]> replaceTiesWithAverage(final double[] originalX, final double[] originalY) {
		if (originalX.length != originalY.length) {
			throw new IllegalArgumentException("originalX and originalY must have equal length");
		}
		
		// x must be non-decreasing. Ties are allowed and are merged below.
		for (int i =0; i < originalX.length -1;i++) {
			if (originalX[i+1] < originalX[i]) {
				throw new IllegalArgumentException("The values of originalX must be increasing");
			}
		}
		
		// Each adjacent equal pair removes one slot. For x = 1,1,2,3,3,3 that is 3 pairs, giving 3
		// output points.
		int duplicateCount = 0;
		for (int i = 0; i < originalX.length -1 ;i++) {
			if (originalX[i+1] ==  originalX[i]) {
				duplicateCount++;
			}
		}
		
		final double[] x = new double[originalX.length - duplicateCount];
		final double[] y = new double[x.length];
		double sumOfTies = 0;
		int numberOfTies = 0;
		
		int nextIndex = 0;
		for (int i = 0; i < originalX.length; i++) {
			numberOfTies++;
			sumOfTies += originalY[i];
			
			// A group closes when the next x differs. The last element always closes the final
			// group.
			if (i < originalX.length -1 && originalX[i+1] != originalX[i]) {
				x[nextIndex] = originalX[i]; //Does not matter which of the many tied x's we use
				y[nextIndex] = sumOfTies / numberOfTies;
				numberOfTies = 0;
				sumOfTies = 0;
				nextIndex++;
			} else if (i == originalX.length -1) {
				x[nextIndex] = originalX[i];
				y[nextIndex] = sumOfTies / numberOfTies;
			}
		}
		return Pair.of(x, y);
	}

	/**
	 * The natural logarithm of the gamma function.
	 */
	public static double logGamma(final double x) {
		return Gamma.logGamma(x);
	}

	/**
	 * The natural logarithm of the gamma function of each element.
	 */
	public static double[] logGamma(final double[] x) {
		final double[] result = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			result[i] = Gamma.logGamma(x[i]);
		}
		return result;
	}

	/**
	 * The natural logarithm of the gamma function of each element.
	 */
	public static double[][] logGamma(final double[][] x) {
		final double[][] result = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			result[i] = logGamma(x[i]);
		}
		return result;
	}

	/**
	 * The distribution function of the gamma distribution with the given shape and scale at x: the
	 * lower tail P(X &lt;= x), or the upper tail P(X &gt; x) when lowerTail is false; its natural
	 * logarithm when logP is true. A shape of 0 is the point mass at 0.
	 */
	public static double pgamma(final double x, final double shape, final double scale, final boolean lowerTail, final boolean logP) {
		final double lower;
		final double upper;
		if (x <= 0) {
			lower = shape == 0 && x == 0 ? 1 : 0;
			upper = 1 - lower;
		} else if (shape == 0) {
			lower = 1;
			upper = 0;
		} else {
			lower = Gamma.regularizedGammaP(shape, x / scale);
			upper = Gamma.regularizedGammaQ(shape, x / scale);
		}
		final double p = lowerTail ? lower : upper;
		return logP ? Math.log(p) : p;
	}

	/**
	 * The quantile function of the gamma distribution with the given shape and scale: the x whose
	 * lower tail (or upper tail, when lowerTail is false) is p; p is a natural logarithm when logP
	 * is true. A shape of 0 gives 0.
	 */
	public static double qgamma(final double p, final double shape, final double scale, final boolean lowerTail, final boolean logP) {
		double lower = logP ? Math.exp(p) : p;
		if (!lowerTail) {
			lower = logP ? -Math.expm1(p) : 1 - p;
		}
		if (shape == 0) {
			return 0;
		}
		return new GammaDistribution(null, shape, scale).inverseCumulativeProbability(lower);
	}

	/**
	 * The probability of x under the negative binomial distribution with mean mu and size (the
	 * dispersion parameter, 1 / dispersion); 0 where x is not a non-negative whole number.
	 */
	public static double dNbinom(final double x, final double mu, final double size) {
		if (x < 0 || x != Math.rint(x)) {
			return 0;
		}
		if (mu == 0) {
			return x == 0 ? 1 : 0;
		}
		final double logP = Gamma.logGamma(x + size) - Gamma.logGamma(size) - Gamma.logGamma(x + 1)
				+ size * Math.log(size / (size + mu)) + x * Math.log(mu / (size + mu));
		return Math.exp(logP);
	}

	private static PolynomialSplineFunction createPolynomialSplineFunction(final double[] x, final double[] y, final double[] b,
			final double[] c, final double[] d) {
		final int n = x.length;
		final double[] coeffs = new double[4];
		final PolynomialFunction[] array = new PolynomialFunction[n - 1];
		for (int i = 0; i < n - 1; i++) {
			coeffs[0] = y[i];
			coeffs[1] = b[i];
			coeffs[2] = c[i];
			coeffs[3] = d[i];
			// coeffs is reused for every interval, so each piece is given its own copy.
			final PolynomialFunction fun = new PolynomialFunction(coeffs.clone());
			array[i] = fun;
		}
		// The n knots bound n-1 pieces, one for each interval.
		return new PolynomialSplineFunction(x, array);
	}
}
