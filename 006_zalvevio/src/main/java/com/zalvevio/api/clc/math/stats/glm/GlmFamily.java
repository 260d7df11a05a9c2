package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.clc.math.numeric.Gamma;

import java.util.Arrays;

/**
 * The distributions in the glm frame work, currently the bernoulli, negative binomial and poisson distributions.
 */
public enum GlmFamily
{
  /**
   * A two state distribution normally parametrized by p where the probability of "success" is <code>p</code> and the
   * probability of "failure" is <code>1-p</code>
   */
  BERNOULLI
  {

    private static final double MIN_MU = 0.00001;
    private static final double MAX_MU = 0.99999;

    /**
     * The bernoulli family does not have a dispersion parameter, so it always returns 1
     */
    @Override
    double getPhi()
    {
      return 1;
    }

    /**
     * The variance function for the bernoulli distribution. V(mu) is the variance if the dispersion is 1, that is
     * variance(mu) = phi * V(mu)
     * 
     * @param mu the mean
     * @return the variance if dispersion is 1
     */
    @Override
    double getV( double mu, double dispersion )
    {
      // Clamping keeps the variance away from 0. For example, mu = 0 gives about 1e-5 instead of
      // 0.
      double muNorm = renormalizeUnitRange( mu );
      return muNorm * ( 1 - muNorm );
    }

    private double renormalizeUnitRange( double mu )
    {
      double muNorm = mu;
      if ( mu < MIN_MU )
      {
        muNorm = MIN_MU;
      }
      if ( mu > MAX_MU )
      {
        muNorm = MAX_MU;
      }
      return muNorm;
    }

    @Override
    double weightedTotalLogLikelihood( double[] weights, double[] ys, double[] mus, double dispersion )
    {
      double logLikelihood = 0;
      for ( int i = 0; i < ys.length; i++ )
      {
        double y = ys[i];
        double mu = mus[i];
        // Equals y*log(mu) + (1-y)*log(1-mu). mu is not clamped here, so it must lie strictly
        // between 0 and 1. Example: y = 1, mu = 0.5 gives log(0.5), about -0.693.
        logLikelihood +=
            weights[i] * ( y * Math.log( mu / ( 1 - mu ) ) - Math.log( 1. / ( 1 - mu ) ) );
      }
      return logLikelihood;
    }

    @Override
    boolean supportsDispersion()
    {
      return false;
    }

    @Override
    double deviance( double y, double mu, double dispersion )
    {
      return 2 * ( devianceComponent( y, mu ) + devianceComponent( 1 - y, 1 - mu ) );
    }

    private double devianceComponent( double y, double mu )
    {
      // Only y above 0.5 counts as a success. Example: y = 1, mu = 0.8 gives a deviance of 2 *
      // -log(0.8), about 0.446.
      return y > 0.5 ? -Math.log( mu ) : 0;
    }
  },

  /**
   * The negative binomial distribution is a negative binomial with a known dispersion
   */
  NEGATIVE_BINOMIAL
  {
    /**
     * The negative binomial family has a known dispersion parameter, thus phi == 1<br>
     * m = mean<br>
     * mu = mean<br>
     * sd = sqrt( mean + dispersion * mean^2 ) = sqrt( mean * ( 1 + dispersion * mu ))<br>
     * dispersion = 1 / size<br>
     * 
     * @see org.apache.commons.math3.distribution.PascalDistribution
     */
    @Override
    double getPhi()
    {
      return 1;
    }

    @Override
    double getV( double mu, double dispersion )
    {
      // Example: mu = 10 and dispersion 0.1 give 10 * 2 = 20, double the Poisson variance.
      return mu * ( 1 + dispersion * mu );
    }

    @Override
    double weightedTotalLogLikelihood( double[] weights, double[] ys, double[] mus, double dispersion )
    {
      double logLikelihood = 0;
      // t is the size parameter, so dispersion must be positive.
      double t = 1 / dispersion;
      double logGammaT = Gamma.logGamma( t );
      double currentY = Double.NaN;
      double logGammaTerm = Double.NaN;
      // get the logs for each observation and sum
      for ( int i = 0; i < ys.length; i++ )
      {
        double mu = mus[i];
        double y = ys[i];
        // use the log of the gamma function - but save a few calculations by only calculating when
        // y changes
        if ( y != currentY )
        {
          currentY = y;
          logGammaTerm = Gamma.logGamma( currentY + t ) - logGammaT - Gamma.logGamma( currentY + 1 );
        }
        // Per observation this is log Γ(y+t) - log Γ(t) - log Γ(y+1) + y*log(mu/(mu+t)) +
        // t*log(t/(mu+t)).
        logLikelihood += weights[i] * ( logGammaTerm + y * Math.log( mu / ( mu + t ) ) + t * Math.log( t / ( mu + t ) ) );

      }
      return logLikelihood;
    }

    @Override
    double deviance( double y, double mu, double dispersion )
    {
      // A separate branch is needed because the general formula would compute 0 * log(0), which is
      // NaN.
      if ( y == 0 )
      {
        double t = 1 / dispersion;
        return -2 * t * Math.log( t / ( mu + t ) );
      }
      else
      {
        return 2 * ( y * Math.log( y / mu ) - ( y + 1 / dispersion )
            * Math.log( ( 1 + dispersion * y ) / ( 1 + dispersion * mu ) ) );
      }
    }

    @Override
    boolean supportsDispersion()
    {
      return true;
    }
  },

  /**
   * The Poisson distribution
   */
  POISSON
  {
    /**
     * Poisson by definition has a dispersion == 1
     */
    @Override
    double getPhi()
    {
      return 1;
    }

    /**
     * Poisson by definition the variance is the same as the mean
     */
    @Override
    double getV( double mu, double dispersion )
    {
      return mu;
    }

    @Override
    double weightedTotalLogLikelihood( double[] weights, double[] ys, double[] mus, double dispersion )
    {
      double logLikelihood = 0;
      // get the logs for each observation and sum
      double currentY = Double.NaN;
      double logGammaTerm = Double.NaN;
      for ( int i = 0; i < ys.length; i++ )
      {
        double mu = mus[i];
        double y = ys[i];
        // use the log of the gamma function - but save a few calculations by only calculating
        // when y changes
        if ( y != currentY )
        {
          currentY = y;
          logGammaTerm = -Gamma.logGamma( currentY + 1 );
        }
        logLikelihood += weights[i] * ( logGammaTerm + y * Math.log( mu ) - mu );
      }
      return logLikelihood;
    }

    @Override
    double deviance( double y, double mu, double dispersion )
    {
      if ( y == 0 )
      {
        // Same reason as for the negative binomial: y = 0 would give 0 * log(0), and the limit is
        // 2 * mu.
        return 2 * mu;
      }
      else
      {
        return 2 * ( y * Math.log( y / mu ) - ( y - mu ) );
      }
    }

    @Override
    boolean supportsDispersion()
    {
      return false;
    }
  };

  /**
   * returns the dispersion of the family
   * 
   * @return the dispersion
   */
  abstract double getPhi();

  /**
   * get the variance assuming the dispersion is 1. V(mu) is the variance if the dispersion is 1, that is
   * variance(mu) = phi * V(mu)
   * 
   * @param mu the mean
   * @param dispersion the dispersion
   * @return the variance if dispersion is 1
   */
  abstract double getV( double mu, double dispersion );

  /**
   * the actual variance
   * 
   * @param mu the mean
   * @param dispersion the dispersion
   * @return the variance
   */
  double getVariance( double mu, double dispersion )
  {
    // All three families return phi 1, so this currently equals getV.
    return getPhi() * getV( mu, dispersion );
  }

  /**
   * the log likelihood function at a certain value weighted. This function should return the log of the distribution
   * function, that is the probability of the outcomes given the means.
   * 
   * @param weights the weights for each observations
   * @param ys the observations
   * @param mus the means for each observations
   * @param dispersion the dispersion
   * @return the log likelihood. Note: the log likelihood therefore is negative as well
   * 
   */
  abstract double weightedTotalLogLikelihood( double[] weights, double[] ys, double[] mus, double dispersion );

  /**
   * 
   * equivalent to weightedTotalLogLikelihood with weights == 1
   * 
   * @param ys the observations
   * @param mus the expectations for each observations
   * @param dispersion the dispersion
   * @return the total log likelihood of the observations
   */
  double totalLogLikelihood( double[] ys, double[] mus, double dispersion )
  {
    // Unit weights reduce the weighted sum to the plain total.
    double[] weights = new double[ys.length];
    Arrays.fill( weights, 1 );
    return weightedTotalLogLikelihood( weights, ys, mus, dispersion );
  }


  abstract double deviance( double y, double mu, double dispersion );

  /**
   * returns true if the family has a dispersion parameter
   * 
   * @return true if the family has a dispersion parameter
   */
  abstract boolean supportsDispersion();
}
