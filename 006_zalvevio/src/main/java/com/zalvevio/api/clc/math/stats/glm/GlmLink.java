package com.zalvevio.api.clc.math.stats.glm;

/**
 * Enum for holding the link functions. Private inner enums of a link-family does not make sense as the link and family
 * should be dealt with independently when given in an enum. We therefore do completely legal (but arguably if we
 * followed McCullagh and Nelder strictly, meaningless) links between families and links.
 * 
 * Note that in an EnumMap a private inner class cannot be used as the key
 * 
 */
public enum GlmLink
{
  /**
   * The logistics link used by the binomial distribution - good description on wikipedia:
   * https://en.wikipedia.org/wiki/Logistic_regression The value returned by the <code>getMu</code> function below is
   * always bounded by [0,1].
   * 
   */
  LOGISTIC
  {
    // protecting from extreme hits to zero or one ( singularities for binomial variance)
    // this clamps the g function by never allowing the function to go to zero or one
    private static final double MIN_MU = 1e-5;
    // Instance fields are set while the constant is constructed. getEta may therefore use only the
    // static constants, not minEta or maxEta, which can still be 0 at that point. These bounds
    // give eta a range of about -11.51 to 11.51.
    private final double minEta = getEta( MIN_MU );
    private static final double MAX_MU = 0.99999;
    private final double maxEta = getEta( MAX_MU );

    /**
     * The logistic link derivative
     * 
     * g'(mu) = 1 / ( mu * (1- mu) )
     */
    @Override
    double getDerivG( double mu )
    {
      // Clamping mu bounds the derivative at about 1e5 instead of letting it become infinite at 0
      // or 1.
      double muNorm = restrictMuToDomain( mu );
      return 1 / ( muNorm * ( 1 - muNorm ) );
    }

    /**
     * The logistic link inverse
     * 
     * g^-1 = mu = e^( eta ) / ( 1 + e^( eta ) )
     */
    @Override
    double getMu( double eta )
    {
      // Clamping eta keeps mu within [1e-5, 0.99999] and keeps exp from overflowing.
      double etaNorm = restrictEtaToDomain( eta );
      return Math.exp( etaNorm ) / ( 1 + Math.exp( etaNorm ) );
    }

    /**
     * The logistic link g function
     * 
     * g = eta = ln( mu / ( 1 - mu ) )
     */
    @Override
    double getEta( double mu )
    {
      double muNorm = restrictMuToDomain( mu );
      return Math.log( muNorm / ( 1 - muNorm ) );
    }

    @Override
    double restrictMuToDomain( double mu )
    {
      double normalizedMu = mu;
      if ( mu < MIN_MU )
        normalizedMu = MIN_MU;
      if ( mu > MAX_MU )
        normalizedMu = MAX_MU;
      return normalizedMu;
    }

    @Override
    double restrictEtaToDomain( double eta )
    {
      double normalizedEta = eta;
      if ( eta < minEta )
        normalizedEta = minEta;
      if ( eta > maxEta )
        normalizedEta = maxEta;
      return normalizedEta;
    }

  },

  /**
   * The log link typically used with the Poisson distribution
   * 
   */
  LOG
  {
    private static final double MIN_MU = 1e-5;
    // Same initialization rule as LOGISTIC. Eta lies between about -11.51 and 184.2, so exp never
    // exceeds 1e80.
    private final double minEta = getEta( MIN_MU );
    private static final double MAX_MU = 1e80;
    private final double maxEta = getEta( MAX_MU );

    /**
     * The log link derivative
     * 
     * g'(mu) = 1/mu
     */
    @Override
    double getDerivG( double mu )
    {
      double muNorm = restrictMuToDomain( mu );
      // mu is clamped to at least 1e-5, so the derivative is at most 1e5 and stays finite for mu
      // of 0.
      return 1 / muNorm;
    }

    /**
     * The log link inverse
     * 
     * g^-1 = mu = exp(eta)
     */
    @Override
    double getMu( double eta )
    {
      double etaNorm = restrictEtaToDomain( eta );
      return Math.exp( etaNorm );
    }

    /**
     * The log link g function
     * 
     * g = eta = log(mu)
     */
    @Override
    double getEta( double mu )
    {
      // log-link
      double muNorm = restrictMuToDomain( mu );
      return Math.log( muNorm );
    }

    @Override
    double restrictMuToDomain( double mu )
    {
      double normalizedMu = mu;
      if ( mu < MIN_MU )
        normalizedMu = MIN_MU;
      if ( mu > MAX_MU )
        normalizedMu = MAX_MU;
      return normalizedMu;
    }

    @Override
    double restrictEtaToDomain( double eta )
    {
      double normalizedEta = eta;
      if ( eta < minEta )
        normalizedEta = minEta;
      if ( eta > maxEta )
        normalizedEta = maxEta;
      return normalizedEta;
    }
  };

  /**
   * return the derivative of g with respect to mu, g'(mu), as a function of mu
   * 
   * @param mu the mean
   * @return the derivative as a double
   */
  abstract double getDerivG( double mu );

  /**
   * returns mu as a function of eta
   * 
   * @param eta the linear predictor
   * @return mu as a function of eta as a double
   */
  abstract double getMu( double eta );

  /**
   * returns eta as a function of mu
   * 
   * @param mu the mean
   * @return eta as a function of mu as a double
   */
  abstract double getEta( double mu );

  /**
   * limits mu to its proper bounds
   * 
   * @param mu the mean
   * @return the normalized mu
   */
  abstract double restrictMuToDomain( double mu );

  /**
   * limits eta to its proper bounds
   * 
   * @param eta the linear predictor
   * @return the normalized eta
   */
  abstract double restrictEtaToDomain( double eta );
}
