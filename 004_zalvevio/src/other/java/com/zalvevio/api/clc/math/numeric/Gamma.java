/*
 * Computes the log-gamma function by a fixed series and uses it to split a gamma distribution into
 * ncat categories of equal probability. The distribution has shape and rate both alpha, so its
 * mean is 1. getGammaRateWeights finds the category edges as quantiles by root-finding on the
 * cumulative distribution in log space. It then turns differences of the cumulative distribution
 * and of the partial mean at those edges into weights and mean rates. Both integrals go through
 * integrateTo, which sums piecewise Taylor expansions of the integrand and scales the result by
 * alpha^alpha/Gamma(alpha).
 */
package com.zalvevio.api.clc.math.numeric;

import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.functions.ZeroFinder;

public class Gamma
{
    private static final double LOG_GAMMA_CONSTANT = Math.log(2.0)+0.5*(1.0-Math.log(Math.PI));

    /**
     * Series approximation to the logarithm of the Gamma function.
     */
    public static double logGamma(double x)
    {
        // Evaluates at xx = x - 1 by adding coeffs[i] / (xx + i) for i from 1 to 10 to coeffs[0].
        // It then returns LOG_GAMMA_CONSTANT + (xx + 0.5)(log(xx + g + 0.5) - 1) + log(sum), which
        // is NaN unless xx + g + 0.5 and the sum are positive.
        double[] coeffs = {2.48574089138753565546e-5, 1.05142378581721974210, -3.45687097222016235469,
                4.51227709466894823700, -2.98285225323576655721, 1.05639711577126713077,
                -1.95428773191645869583e-1, 1.70970543404441224307e-2, -5.71926117404305781283e-4,
                4.63399473359905636708e-6, -2.71994908488607703910e-9};
        double g = 10.900511;
        double xx = x-1;
        double sum = 0.0;
        for(int i = 1;i<coeffs.length;i++)
        {
            sum += coeffs[i]/(xx+i);
        }
        sum += coeffs[0];
        return LOG_GAMMA_CONSTANT+(Math.log(xx+g+0.5)-1)*(xx+0.5)+Math.log(sum);
    }

    /**
     * Exponentiates logGamma, so the result overflows to infinity once Gamma(x) passes the largest
     * double; at x = 172, Gamma is 171!, about 1.2e309.
     */
    public static double gamma(double x)
    {
        return Math.exp(logGamma(x));
    }

    /**
     * In every branch the weights sum to 1 and the weighted mean rate is 1; ncat must be at least
     * 1. Below alpha 0.05 all mass goes to the last category, with rate ncat (for ncat = 4 the
     * rates are 0, 0, 0, 4); above alpha 100 every rate is 1.
     */
    public static RateWeights getGammaRateWeights(double alpha, int ncat)
    {
        if(alpha<0.05)
        {
            double[] rates = new double[ncat];
            double[] weights = new double[ncat];
            for(int i = 0;i<ncat;i++)
            {
                weights[i] = 1.0/ncat;
                rates[i] = 0.0;
            }
            rates[ncat-1] = ncat;
            return new RateWeights(rates,weights);
        }
        else if(alpha>100)
        {
            double[] rates = new double[ncat];
            double[] weights = new double[ncat];
            for(int i = 0;i<ncat;i++)
            {
                weights[i] = 1.0/ncat;
                rates[i] = 1.0;
            }
            return new RateWeights(rates,weights);
        }
        else
        {
            // rates[i] becomes the i/ncat quantile, for example the 0.25, 0.5 and 0.75 quantiles
            // when ncat = 4, and rates[0] = 0 is the lower edge.
            double[] rates = new double[ncat];
            rates[0] = 0.0;
            for(int i = 1;i<ncat;i++)
            {
                GammaIntegralFunction f = new GammaIntegralFunction(alpha,(double)i/(double)ncat);
                double[] r = null;
                // The last argument to findZero depends on whether alpha is below 1. A null result
                // means no root was found and aborts the call.
                if(alpha<1.0)
                    r = ZeroFinder.findZero(f,new double[]{1.0},10.0);
                else
                    r = ZeroFinder.findZero(f,new double[]{1.0},1.0);
                if(r==null)
                    throw new IllegalArgumentException("Zero not found");
                rates[i] = Math.exp(r[0]);
            }
            // z1 and x1 must outlive the loop because the top category, which is open above, is
            // filled from them afterwards. With ncat = 1 the loop never runs, both stay 0, and the
            // single category gets weight 1 and rate 1.
            double x0 = 0.0;
            double z0;
            double x1 = 0.0;
            double z1 = 0.0;
            double[] rates0 = new double[ncat];
            double[] weights = new double[ncat];
            for (int i = 1;i<ncat;i++)
            {
                // A category's weight is the probability between its edges, and its rate is the
                // partial-mean difference divided by that weight, which is the mean conditioned on
                // the category. The top category uses totals of 1 for both.
                z0 = gammaDistributionIntegrateTo(alpha,rates[i-1]);
                z1 = gammaDistributionIntegrateTo(alpha,rates[i]);
                x0 = gammaDistributionAverageIntegrateTo(alpha,rates[i-1]);
                x1 = gammaDistributionAverageIntegrateTo(alpha,rates[i]);
                weights[i-1] = z1-z0;
                rates0[i-1] = (x1-x0)/weights[i-1];
            }
            weights[ncat-1] = 1.0-z1;
            rates0[ncat-1] = (1.0-x1)/weights[ncat-1];
            return new RateWeights(rates0,weights);
        }
    }

    /**
     * Objective for the quantile search: it maps y to CDF(exp(y)) minus the target probability, so
     * its zero is the log of the quantile and exp of any root is positive.
     */
    private static class GammaIntegralFunction extends NumericalFunction
    {
        private double alpha;
        private double offset;

        public GammaIntegralFunction(double alpha, double offset)
        {
            super(1);
            this.precision = 1e-10;
            this.alpha = alpha;
            this.offset = offset;
        }

        @Override
        public double evaluate(double[] x)
        {
            return gammaDistributionIntegrateTo(alpha, Math.exp(x[0])) - this.offset;
        }
    }

    public static double gammaDistributionIntegrateTo(double alpha, double x)
    {
        return integrateTo(alpha,x, new GammaDistributionIntegrator());
    }

    public static double gammaDistributionAverageIntegrateTo(double alpha, double x)
    {
        return integrateTo(alpha, x, new GammaDistributionAverageIntegrator());
    }

    /**
     * Covers [0, x] with pieces of width 2*stepSize, which shrinks as 1/alpha. For each piece it
     * adds the integral from 0 to the right end minus the integral from 0 to the left end, both
     * expanded around the piece's centre. The final piece ends at x but keeps the centre oldMax +
     * stepSize. With alpha = 1 and x = 1, 15 pieces of about 0.065 reach about 0.978, and one
     * short piece covers the rest. An x of 0 gives 0.
     */
    private static double integrateTo(double alpha, double x, GammaIntegrator integrator)
    {
        final int order = 5;
        final double stepSize = 0.03259844427549587/alpha;
        double sum = 0.0;
        double oldMax = 0;
        double newMax = 0.0;
        for(oldMax = 0;oldMax<x-2.0*stepSize;)
        {
            newMax = oldMax+2.0*stepSize;
            sum = sum + integrator.integral(alpha,order,newMax, oldMax+stepSize) - integrator.integral(alpha,order,oldMax, oldMax+stepSize);
            oldMax = newMax;
        }
        newMax = x;
        sum = sum + integrator.integral(alpha,order,newMax, oldMax+stepSize) - integrator.integral(alpha,order,oldMax, oldMax+stepSize);
        return sum*Math.exp(alpha*Math.log(alpha)-Gamma.logGamma(alpha));
    }

    private static interface GammaIntegrator
    {
        double integral(double alpha, int order, double x, double oldMax);
    }

    /**
     * Integrates t^(alpha-1) e^(-alpha t) from 0 to x by expanding e^(-alpha t) around centre c.
     * oldK holds (-alpha)^k / k!, constant holds (-1)^n binomial(k, n), and xxpower holds x^(k-n)
     * c^n. Each inner term is therefore one binomial piece of the integral of t^(alpha-1)(t -
     * c)^k, divided by x^alpha.
     */
    private static class GammaDistributionIntegrator implements GammaIntegrator
    {
        @Override
        public double integral(double alpha,int order, double x, double oldMax)
        {
            if(x==0)
                return 0.0;
            double sum = 0.0;
            double oldK = 1.0;
            double xpower = 1.0;
            for(int k = 0;k<=order;k++)
            {
                double curSum = 0.0;
                double constant = 1.0;
                double xxpower = xpower;
                for(int n = 0;n<=k;n++)
                {
                    curSum += constant*xxpower/(alpha+k-n);
                    xxpower *= oldMax/x;
                    constant *= -(double)(k-n)/(n+1);
                }
                sum += oldK*curSum;
                oldK *= -alpha/(k+1);
                xpower *= x;
            }
            return sum*Math.exp(alpha*(Math.log(x)-oldMax));
        }
    }

    /**
     * Same expansion for t^alpha e^(-alpha t), which gives the partial mean: every denominator
     * gains 1 and the final factor is x^(alpha+1) e^(-alpha c).
     */
    private static class GammaDistributionAverageIntegrator implements GammaIntegrator
    {
        @Override
        public double integral(double alpha,int order, double x, double oldMax)
        {
            if(x==0)
            {
                return 0.0;
            }
            double sum = 0.0;
            double oldK = 1.0;
            double xpower = 1.0;
            for(int k = 0;k<=order;k++)
            {
                double curSum = 0.0;
                double constant = 1.0;
                double xxpower = xpower;
                for(int n = 0;n<=k;n++)
                {
                    curSum += constant*xxpower/(alpha+k-n+1);
                    xxpower *= oldMax/x;
                    constant *= -(double)(k-n)/(n+1);
                }
                sum += oldK*curSum;
                oldK *= -alpha/(k+1);
                xpower *= x;
            }
            return sum*Math.exp((alpha+1)*Math.log(x)-alpha*oldMax);
        }
    }

}
