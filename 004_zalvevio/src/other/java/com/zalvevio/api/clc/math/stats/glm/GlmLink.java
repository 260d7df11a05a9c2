package com.zalvevio.api.clc.math.stats.glm;

/**
 * Each constant is a link function g. Every method clamps its argument into a fixed range first,
 * so logs and divisions stay finite.
 */
public enum GlmLink {
    LOGISTIC {

        private final double minMu = 0.01, maxMu = 0.99;

        // These must be declared after minMu and maxMu. getEta clamps with those fields, so
        // earlier declaration would read them as 0 and give -Infinity. Here minEta = logit(0.01) ≈
        // -4.595 and maxEta ≈ 4.595.
        private final double minEta = getEta(minMu), maxEta = getEta(maxMu);

        @Override
        double getDerivG(final double mu) {
            final double muInDomain = restrictMuToDomain(mu);
            // The logit derivative is 1/(mu(1-mu)). With mu clamped, it never exceeds
            // 1/(0.01*0.99) ≈ 101.
            return 1. / ( muInDomain * ( 1. - muInDomain ) );
        }

        @Override
        double getMu(final double eta) {
            final double etaInDomain = restrictEtaToDomain(eta);
            // Because eta is clamped to about ±4.595 first, mu always falls in [0.01, 0.99].
            return Math.exp( etaInDomain ) / ( 1 + Math.exp( etaInDomain ) );
        }

        @Override
        double getEta(final double mu) {
            final double muInDomain = restrictMuToDomain( mu );
            return Math.log( muInDomain / ( 1 - muInDomain ) );
        }

        @Override
        double restrictMuToDomain(final double mu) {
            double mu1 = mu;
            if ( mu < minMu ) {
                mu1 = minMu;
            }
            if ( mu > maxMu ) {
                mu1 = maxMu;
            }
            return mu1;
        }

        @Override
        double restrictEtaToDomain(final double eta) {
            double eta1 = eta;
            if ( eta < minEta ) {
                eta1 = minEta;
            }
            if ( eta > maxEta ) {
                eta1 = maxEta;
            }
            return eta1;
        }

    },
    LOG {

        private final double minMu = 0.00001;

        // This relies on minMu being set first. The value is log(0.00001) ≈ -11.51.
        private final double minEta = getEta( minMu );

        @Override
        double getDerivG(final double mu) {
            // 1/mu is clamped, so it is at most 100000.
            return 1. / restrictMuToDomain( mu );
        }

        @Override
        double getMu(final double eta) {
            return Math.exp( restrictEtaToDomain( eta ) );
        }

        @Override
        double getEta(final double mu) {
            return Math.log( restrictMuToDomain( mu ) );
        }

        @Override
        double restrictMuToDomain(final double mu) {
            double mu1 = mu;
            if ( mu < minMu ) {
                mu1 = minMu;
            }
            return mu1;
        }

        @Override
        double restrictEtaToDomain(final double eta) {
            double eta1 = eta;
            if ( eta < minEta ) {
                eta1 = minEta;
            }
            return eta1;
        }
    };

    /**
     * Derivative <i>g'(mu)</i> of the link function with respect to it's
     * argument <i>mu</i> evaluated in the <i>mu</i>.
     *
     * @param mu the argument in which to evaluate the derivative.
     * @return Derivative <i>g'(mu)</i> evaluated in <i>mu</i>
     */
    abstract double getDerivG(final double mu);

    /**
     * Inverse link function <i>g<sup>-1</sup>(eta)</i>.
     *
     * @param eta the argument <i>eta</i> for the inverse link function.
     * @return inverse link function <i>g<sup>-1</sup>(eta)</i>
     */
    abstract double getMu(final double eta);

    /**
     * Link function g(mu), the inverse of getMu within the clamped range.
     */
    abstract double getEta(final double mu);

    /**
     * Method to guarantee that a parameter <i>mu</i> lies in the domain of the
     * link function. If <i>mu</i> lies in the allowed domain, the parameter is
     * returned unchanged. If <i>mu</i> lies outside the domain, the nearest
     * bound of the domain is returned.
     * 
     * @param mu The parameter <i>mu</i> to restrict to the domain.
     * @return and admissible value of <i>mu</i>.
     */
    abstract double restrictMuToDomain(final double mu);

    /**
     * Method to guarantee that a parameter <i>eta</i> lies in the domain of the
     * inverse link function. If <i>eta</i> lies in the allowed domain, the
     * parameter is returned unchanged. If <i>eta</i> lies outside the domain,
     * the nearest bound of the domain is returned.
     * 
     * @param eta The parameter <i>eta</i> to restrict to the domain.
     * @return and admissible value of <i>eta</i>.
     */
    abstract double restrictEtaToDomain(final double eta);
}
