/*
 * Gives the same chi-square p-value computation as ChiSquareCalculator, and also exposes the gamma
 * helpers publicly along with an upper incomplete gamma built from them. The helpers still hold
 * only for shape values that are positive whole or half-whole numbers.
 */
package com.zalvevio.progene.base.algo.modeltest;

public class ChiSquareFunctions {
      public static double chiSquarePValue(double statistic, int degFreedom) {
        if (statistic < 0.000000000001) {
            return 1;
        }

        if (degFreedom < 1 && statistic >= 0) {
            return 0;
        }


        if (degFreedom == 2) {
            return Math.exp(-statistic / 2);
        }


        double pValue = 1 - (lowerIncompleteGamma((double) degFreedom / 2.0, statistic / 2) / gammaFunction((double) degFreedom / 2.0));

        if (pValue < 0.000000000001) {
            pValue = 0.00000001;
        } else if (pValue > 0.999999999) {
            pValue = 1.0;
        }

        return pValue;
    }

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
     * Reduces s by one per call until it reaches 1 or 0.5; other fractional values of s do not
     * give the true function.
     */
    public static double lowerIncompleteGamma(double s, double x) {
        if (Math.abs(s - 1) < 0.0000001) {
            return 1 - Math.exp(-x);
        } else if (s > 1) {
            return (s - 1) * lowerIncompleteGamma(s - 1, x) - Math.pow(x, s - 1) * Math.exp(-x);
        }

        return 1.772453850905516 /* sqrt(pi) */ * erfcApproximation(Math.sqrt(x));
    }

    /**
     * Γ(3) = 2·1·Γ(1) = 2, and Γ(1.5) = 0.5·√π; shape values below 1 are answered as Γ(0.5).
     */
    public static double gammaFunction(double z) {
        if (Math.abs(z - 1) < 0.0000001) {
            return 1;
        } else if (z > 1) {
            return (z - 1) * gammaFunction(z - 1.0);
        }

        return 1.772453850905516 /* sqrt(pi) */;
    }

    /**
     * Γ(z, x) = Γ(z) - γ(z, x), so it has the same range of valid z as the two helpers.
     */
    public static double upperIncompleteGamma(double z, double x){
        return gammaFunction(z)-lowerIncompleteGamma(z, x);
    }



}
