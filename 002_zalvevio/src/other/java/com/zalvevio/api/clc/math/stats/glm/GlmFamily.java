/*
 * Each family constant supplies the pieces a GLM fit needs for its error distribution: a fixed phi
 * of 1, the variance V(mu), the per-observation log-likelihood and deviance, and whether a
 * dispersion parameter is estimated. BERNOULLI ignores its dispersion argument, while
 * NEGATIVE_BINOMIAL uses it in its variance, likelihood and deviance.
 */
package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.special.Gamma;

/**
 Distribution of errors and corresponding variances for a given GLM family. Family specific 
 values include the 
 variance as a function of the mean, the log likelihood function, 
 the deviance and phi. Some
 of these properties depend on estimation of dispersion parameters.
 */
public enum GlmFamily
{
    BERNOULLI {

        @Override
        double getPhi()
        {
            return 1;
        }

        @Override
        double getV(double mu, double dispersion)
        {
            // Only exact 0 and 1 are moved, to 0.01 and 0.99, so V is never zero there: mu = 1
            // gives 0.99 * 0.01 = 0.0099, while mu = 0.5 gives 0.25.
            double muRenormalized = renormalizeUnitRange(mu);
            return muRenormalized * (1 - muRenormalized);
        }

        private double renormalizeUnitRange(double x)
        {
            double boundedX = x;
            if(x == 1)
                boundedX = 0.99;
            if(x == 0)
                boundedX = 0.01;
            return boundedX;
        }

        @Override
        double logLikelihood(double y, double mu, double dispersion)
        {
            // Rearranges to y*log(mu) + (1-y)*log(1-mu), the Bernoulli log probability of y.
            return y * Math.log( mu / (1 - mu)) - Math.log(1 / (1 - mu));
        }
        

        @Override
        double deviance(double y, double mu, double dispersion)
        {
            // Only one component is nonzero: y = 1 gives -2*log(mu) and y = 0 gives -2*log(1-mu),
            // so y = 1 with mu = 0.5 gives about 1.386.
            return 2 * (deviancomponent(y, mu) + deviancomponent(1 - y, 1 - mu));
        }

        private double deviancomponent(double y, double mu) 
        { 
            return y > 0.5 ? -Math.log(mu) : 0; 
        }


        @Override
        boolean supportsDispersion()
        {
            return false;
        }
    },
    NEGATIVE_BINOMIAL {

        @Override
        double getPhi()
        {
            return 1;
        }

        @Override
        double getV(double mu, double dispersion)
        {
                    // Example: mu = 2 with dispersion 0.5 gives 2 * (1 + 1) = 4.
                    return mu * (1 + dispersion * mu);
        }

        /**
         Value of log likelihood for negative binomial family
         */
        @Override
        double logLikelihood(double y, double mu, double dispersion)
        {
            // Log of the negative binomial probability of y with mean mu and size 1/dispersion.
            double invDispersion = 1 / dispersion;
            return Gamma.logGamma(y + invDispersion) 
                    - Gamma.logGamma(invDispersion) 
                    - Gamma.logGamma(y + 1) 
                    + y * Math.log( mu / (mu + invDispersion))
                    + invDispersion * Math.log(invDispersion / (mu + invDispersion));
        }

        @Override
        double deviance(double y, double mu, double dispersion)
        {
            // When y equals mu both terms are zero, so the deviance is 0.
            return 2 * (
                y * Math.log(y / mu) 
                - (y + 1 / dispersion) * 
                Math.log((1 + dispersion * y) / (1 + dispersion * mu)) 
            );
        }

        @Override
        boolean supportsDispersion()
        {
            return true;
        }
    };

    /**
     The scale parameter phi of the family.
     */
    abstract double getPhi();

    abstract double getV(double mu, double dispersion);

    abstract double logLikelihood(double y, double mu, double dispersion);
    
    abstract double deviance(double y, double mu, double dispersion);

    abstract boolean supportsDispersion();
}
