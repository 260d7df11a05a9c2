/*
 * Computes the upper-tail p-value of a chi-square statistic, which is one minus the regularized
 * lower incomplete gamma function at (degrees of freedom / 2, statistic / 2). Both gamma helpers
 * recurse down in steps of one, so they are exact only for shape values that are positive whole or
 * half-whole numbers, which is what degFreedom / 2 gives.
 */
package com.zalvevio.progene.base.algo.modeltest;

public class ChiSquareCalculator {

    public static double chiSquarePValue(double statistic, int degFreedom) {
        // A statistic of about zero has every possible value at or above it, so the p-value is 1.
        if (statistic < 0.000000000001) {
            return 1;
        }

        // Zero or negative degrees of freedom give p-value 0.
        if (degFreedom < 1 && statistic >= 0) {
            return 0;
        }


        // With two degrees of freedom the tail has the closed form exp(-x/2); for example,
        // statistic 2 gives e^-1 ≈ 0.368.
        if (degFreedom == 2) {
            return Math.exp(-statistic / 2);
        }


        // Example: degFreedom 3 gives s = 1.5 and Γ(1.5) = 0.5·√π ≈ 0.886, so p = 1 - γ(1.5, x/2)
        // / 0.886.
        double pValue = 1 - (lowerIncompleteGamma((double) degFreedom / 2.0, statistic / 2) / gammaFunction((double) degFreedom / 2.0));
        // A p-value that rounds to zero is raised to 1e-8 rather than 0, and values within 1e-9 of
        // 1 are snapped to exactly 1.
        if (pValue < 0.000000000001) {
            pValue = 0.00000001;
        } else if (pValue > 0.999999999) {
            pValue = 1.0;
        }

        return pValue;
    }

    /**
     * Returns 1 - t·(a1 + a2·t + … + a5·t^4)·exp(-x²) with t = 1/(1 + 0.3275911·x), a rational
     * approximation of the error function erf(x) for x ≥ 0.
     */
    private static double erfcApproximation(double x) {
        double param = 1.0 / (1.0 + 0.3275911 * x);
        double[] coeff = new double[]{0.254829592, -0.284496736, 1.421413741, -1.453152027, 1.061405429};
        double product = 1;
        double sum = 0;

        for (int i = 0; i < coeff.length; ++i) {
            product *= param;
            sum += coeff[i] * product;
        }

        return 1 - sum * Math.exp(-x * x);
    }

    /**
     * Uses the recurrence γ(s, x) = (s-1)·γ(s-1, x) - x^(s-1)·e^(-x), bottoming out at s = 1 or,
     * for half-whole s, at s = 0.5.
     */
    private static double lowerIncompleteGamma(double s, double x) {
        if (Math.abs(s - 1) < 0.0000001) {
            return 1 - Math.exp(-x);
        } else if (s > 1) {
            return (s - 1) * lowerIncompleteGamma(s - 1, x) - Math.pow(x, s - 1) * Math.exp(-x);
        }

        // Any s below 1 is treated as s = 0.5, where γ(0.5, x) = √π·erf(√x).
        return 1.772453850905516 /* sqrt(pi) */ * erfcApproximation(Math.sqrt(x));

    }

    /**
     * Uses Γ(z) = (z-1)·Γ(z-1) down to Γ(1) = 1 or Γ(0.5) = √π; for example, Γ(2.5) = 1.5 · 0.5 ·
     * √π ≈ 1.329.
     */
    private static double gammaFunction(double z) {
        if (Math.abs(z - 1) < 0.0000001) {
            return 1;
        } else if (z > 1) {
            return (z - 1) * gammaFunction(z - 1.0);
        }

        // Any z below 1 other than 1 itself is taken to be 0.5.
        return 1.772453850905516 /* sqrt(pi) */;
    }
}
