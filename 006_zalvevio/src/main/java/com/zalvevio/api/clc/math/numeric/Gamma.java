/*
 * Computes the log-gamma and gamma functions and splits a mean-one gamma distribution into K
 * equal-probability categories, each with a weight and a mean rate. getGammaRateWeights finds the
 * cut points with ZeroFinder on GammaIntegralFunction. It then turns the distribution function and
 * the partial mean at each cut point into weights and rates. Both integrals go through
 * integrateTo, which sums piecewise series from the two GammaIntegrator implementations and scales
 * them with logGamma.
 */
package com.zalvevio.api.clc.math.numeric;

import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.functions.ZeroFinder;

public class Gamma {

    /**
     * Fixed additive term of logGamma, computed once so each call adds only the parts that depend
     * on x.
     */
    private static final double LOG_GAMMA_CONSTANT = Math.log(2) + 0.5 * (1 - Math.log(Math.PI));


    public static double logGamma(double x) {
        double[] c = {2.4857408913875355e-05,
                1.0514237858172197,
                -3.4568709722201625,
                4.512277094668948,
                -2.9828522532357664,
                +1.0563971157712670,
                -0.19542877319164587,
                +0.01709705434044412,
                -0.0005719261174043057,
                +0.000004633994733599057,
                -0.0000000027199490848860772
        };
        double r = 10.900511;

        // The sum c[i]/(x+i) for i from 1 to 10 plus c[0] is built on x-1, and its log is combined
        // with (x+0.5)(ln(x+r+0.5)-1). x+r+0.5 and the sum must be positive, or Math.log yields
        // NaN.
        x = x - 1.0;
        double s = 0;
        for (int i = 1; i < c.length; i++) s += c[i] / (x + i);
        s += c[0];

        double t = LOG_GAMMA_CONSTANT + (Math.log(x + r + 0.5) - 1) * (x + 0.5) + Math.log(s);
        return t;
    }

    /**
     * A large x makes exp overflow to infinity rather than throw.
     */
    public static double gamma(final double x) {
        return Math.exp(logGamma(x));
    }

    /**
     * Divides a gamma distribution into K categories of equal probability.
     *
     * @param alpha shape parameter of the gamma (its mean is 1 if scale=1/shape and
     *              its mean is shape*scale)
     * @param K     number of categories
     */
    public static RateWeights getGammaRateWeights(double alpha, int K) {
        // With a very small shape, weights stay 1/K and every rate is 0 except rate K in the last
        // category, so the weighted mean rate is (1/K)·K = 1.
        if (alpha < 0.05) {
            double[] rate = new double[K];
            double[] weight = new double[K];
            for (int i = 0; i < K; ++i) {
                weight[i] = 1. / K;
                rate[i] = 0.;
            }
            rate[K - 1] = K;
            return new RateWeights(rate, weight);
        }
        // A very large shape is treated as no variation, so every category gets rate 1.
        if (alpha > 100.) {
            double[] rate = new double[K];
            double[] weight = new double[K];
            for (int i = 0; i < K; ++i) {
                weight[i] = 1. / K;
                rate[i] = 1.;
            }
            return new RateWeights(rate, weight);
        }

        double[] s = new double[K];
        s[0] = 0.0;

        // Cut point s[i] is where the distribution function reaches i/K; for K = 4 these are 0.25,
        // 0.5 and 0.75. The search runs in log space, so exp keeps each point positive.
        for (int i = 1; i < K; i++) {
            //find zero of the function
            GammaIntegralFunction gif = new GammaIntegralFunction(alpha, i / (double)K);
            double[] x = null;

            if (alpha < 1) {
                x = ZeroFinder.findZero(gif, new double[]{1.0}, 10.0);
            } else {
                x = ZeroFinder.findZero(gif, new double[]{1.0}, 1.0);
            }
            if (x == null)
                throw new IllegalArgumentException("Zero not found");

            s[i] = Math.exp(x[0]);
        }
        double x1, x2, y1, y2;
        x2 = 0.;
        y2 = 0.;
        double[] rate = new double[K];
        double[] weight = new double[K];
        // Each weight is the probability between neighbouring cut points, and each rate is the
        // difference in partial mean divided by that weight, which is the mean within the
        // category.
        for (int i = 1; i < K; ++i) {
            x1 = gammaDistributionIntegrateTo(alpha, s[i - 1]);
            x2 = gammaDistributionIntegrateTo(alpha, s[i]);
            y1 = gammaDistributionAverageIntegrateTo(alpha, s[i - 1]);
            y2 = gammaDistributionAverageIntegrateTo(alpha, s[i]);
            weight[i - 1] = x2 - x1;
            rate[i - 1] = (y2 - y1) / weight[i - 1];
        }
        // The last category takes whatever probability and mean remain up to 1, which relies on
        // the scaled distribution having total mass 1 and mean 1. For K = 1 both loops are
        // skipped, giving weight 1 and rate 1.
        weight[K - 1] = 1. - x2;
        rate[K - 1] = (1. - y2) / weight[K - 1];

        return new RateWeights(rate, weight);

    }


    private static class GammaIntegralFunction extends NumericalFunction {
        private double alpha;
        private double offset;

        public GammaIntegralFunction(double alpha, double offset) {
            super(1);
            this.precision = 1e-10;
            this.alpha = alpha;
            this.offset = offset;
        }

        public double evaluate(double[] x) {
            return gammaDistributionIntegrateTo(alpha, Math.exp(x[0])) - offset;
        }
    }

    private static interface GammaIntegrator {
        double integral(double alpha, int maxTerm, double x, double x0);
    }

    /**
     * Returns the value of the integral of the gamma distribution's density over parameter x and
     * from 0 to the given value
     */
    public static double gammaDistributionIntegrateTo(double alpha, double x) {
        return integrateTo(alpha, x, new GammaDistributionIntegrator());
    }

    /**
     * Returns the value of the integral of the quantity f(x)=x*gammaDistribution density over parameter x and
     * from 0 to the given value
     */
    public static double gammaDistributionAverageIntegrateTo(double alpha, double x) {
        return integrateTo(alpha, x, new GammaDistributionAverageIntegrator());
    }

    /**
     * Covers [0, x] with pieces 2·delta wide, each integrated as integral(upper) minus
     * integral(lower) with a series centred at pos+delta. The final piece [pos, x] is at most
     * 2·delta wide. For alpha = 1 and x = 0.1: delta ≈ 0.0326, one full piece [0, 0.0652], then
     * [0.0652, 0.1] centred at 0.0978.
     */
    private static double integrateTo(double alpha, double x, GammaIntegrator gi) {
        //first, split up
        double delta = 0.03259844427549587 / alpha;
        double pos = 0;
        double sum = 0;

        while (pos < x - 2. * delta) {
            sum += gi.integral(alpha, 5, pos + 2. * delta, pos + delta);
            sum -= gi.integral(alpha, 5, pos, pos + delta);
            pos += 2. * delta;
        }
        sum += gi.integral(alpha, 5, x, pos + delta);
        sum -= gi.integral(alpha, 5, pos, pos + delta);

        // alpha^alpha/Gamma(alpha) normalises t^(alpha-1)·e^(-alpha·t), the density with shape
        // alpha and mean 1.
        sum *= Math.exp(alpha * Math.log(alpha) - logGamma(alpha));
        return sum;
    }

    private static class GammaDistributionIntegrator implements GammaIntegrator {
        /**
         * Integrates t^(alpha-1)·e^(-alpha·t) from 0 to x by expanding e^(-alpha(t-x0)) about x0
         * to maxTerm. Here mult is (-alpha)^i/i!, binCoeff·z is C(i,j)(-1)^j·x^i·(x0/x)^j, and
         * each term integrates to a power over alpha+i-j.
         */
        public double integral(double alpha, int maxTerm, double x, double x0) {
            // A zero upper limit returns before Math.log(x) is taken.
            if (x == 0.0)
                return 0.0;
            double mult = 1.;
            double xi = 1.; //x^i
            double sum = 0.;
            double sum2, z, binCoeff;
            for (int i = 0; i <= maxTerm; ++i) {
                sum2 = 0.;
                z = xi;
                binCoeff = 1.;
                for (int j = 0; j <= i; ++j) {
                    sum2 += binCoeff * z / (alpha + i - j);
                    z *= x0 / x;
                    binCoeff *= -(i - j) / (j + 1.);
                }
                sum += mult * sum2;
                mult *= -alpha / (i + 1);
                xi *= x;
            }
            return sum * Math.exp(alpha * (Math.log(x) - x0));
        }
    }

    private static class GammaDistributionAverageIntegrator implements GammaIntegrator {
        /**
         * The same series for t^alpha·e^(-alpha·t), with every power one higher: denominators
         * alpha+i-j+1 and the factor x^(alpha+1).
         */
        public double integral(double alpha, int maxTerm, double x, double x0) {
            if (x == 0.0)
                return 0.0;
            double mult = 1., xi = 1., sum = 0., z, binCoeff, sum2;

            for (int i = 0; i <= maxTerm; ++i) {
                sum2 = 0.;
                z = xi;
                binCoeff = 1.;
                for (int j = 0; j <= i; ++j) {
                    sum2 += binCoeff * z / (alpha + i - j + 1.);
                    z *= x0 / x;
                    binCoeff *= -(i - j) / (j + 1.);
                }
                sum += mult * sum2;
                mult *= -alpha / (i + 1.);
                xi *= x;
            }
            return sum * Math.exp((alpha + 1.) * Math.log(x) - alpha * x0);
        }
    }
}
