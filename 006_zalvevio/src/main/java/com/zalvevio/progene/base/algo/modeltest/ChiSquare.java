package com.zalvevio.progene.base.algo.modeltest;

/**
 * A class for approximating p-value of the chi square function
 * 
 */
public class ChiSquare {

	private static final double SQRT_PI = Math.sqrt(Math.PI);

	/**
	 * Returns the p-value of the chi square function.
	 * 
	 * @param x
	 *            a double : the value of D which want to test if can be rejected
	 * @param n
	 *            an integer : the degree of freedom
	 * @return a double : limit the p-value between 10^(-8) and 1
	 */
	public static double pValueChiSquare(double x, int n) {
		// Values of x below 1e-12 count as zero and give p = 1. This is checked before n, so n < 1
		// with x = 0 also gives 1.
		if (x < 0.000000000001) {
			return 1.0;
		} else if (n < 1 && x >= 0.0) {
			return 0.0;
		} else if (n == 2) {
			// Two degrees of freedom have a closed form. For example, x = 2 gives exp(-1), about
			// 0.368.
			return Math.exp(-x / 2.0);
		}
		// n / 2.0 is always an integer or half-integer, the only arguments the gamma helpers
		// handle.
		double res = 1.0 - lowerIncompleteGammaFunction(n / 2.0, x / 2.0) / gammaFunction(n / 2.0);
		if (res < 0.000000000001)
			return 0.00000001;
		else if (res > 0.999999999)
			return 1.0;
		else
			return res;
	}

	private static double erf(double z) {
		final double t = 1.0 / (1.0 + 0.3275911 * z);
		final double a[] = new double[] { 0.254829592, -0.284496736, 1.421413741, -1.453152027, 1.061405429 };

		double coeff = 1;
		double res = 0;
		for (int i = 0; i < a.length; ++i) {
			coeff *= t;
			res += a[i] * coeff;
		}
		return 1 - (res * Math.exp(-z * z));
	}

	/*
	 * Returns the lower incomplete gamma function for integer and half-integer s
	 * 
	 * WARNING: the recursive nature of this function may cause problems for large s and x
	 */
	private static double lowerIncompleteGammaFunction(double s, double x) {
		// Compared with a tolerance because s is stepped down by 1.0 in doubles.
		if (Math.abs(s - 1.0) < 0.0000001) {
			return 1.0 - Math.exp(-x);
		} else if (s > 1) {
			return (s - 1.0) * lowerIncompleteGammaFunction(s - 1.0, x) - (Math.pow(x, s - 1.0) * Math.exp(-x));
		} else {
			return SQRT_PI * erf(Math.sqrt(x)); // Valid for s = 1/2, the only case reached for half-integer s
		}
	}

	/*
	 * Returns the gamma function for integer and half-integer arguments. Very closely related to lower incomplete gamma
	 * function.
	 */
	private static double gammaFunction(double s) {
		if (Math.abs(s - 1.0) < 0.0000001) {
			return 1.0;
		} else if (s > 1.0) {
			return (s - 1.0) * gammaFunction(s - 1.0);
		} else {
			return SQRT_PI;
		}
	}

}
