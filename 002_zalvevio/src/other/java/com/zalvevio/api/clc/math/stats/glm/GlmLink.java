/*
 * Each link constant maps a mean mu to a linear predictor eta and back, and gives the derivative
 * of eta with respect to mu for the fit. LOGISTIC clamps mu to [0.01, 0.99] and eta to the
 * matching logits. LOG bounds mu and eta only from below.
 */
package com.zalvevio.api.clc.math.stats.glm;

/**
 Link function and their inverses.
 */
public enum GlmLink
{
    LOGISTIC {
        private final double minMu = 0.01;

        // The eta bounds are computed through getEta at construction: logit(0.01) is about -4.595
        // and logit(0.99) about 4.595.
        private final double minEta = getEta(minMu);

        private final double maxMu = 0.99;

        private final double maxEta = getEta(maxMu);
        
        @Override
        double getDerivG(double mu)
        {
            double muRestricted = restrictMuToDomain(mu);
            // mu = 0.5 gives 4, and the clamp caps the result at 1/0.0099, about 101.
            return 1 / (muRestricted * (1 - muRestricted));
        }
        
        @Override
        double getMu(double eta)
        {
            // Clamping eta keeps mu in [0.01, 0.99]: eta = 10 becomes about 4.595, giving mu =
            // 0.99.
            double etaRestricted = restrictEtaToDomain(eta);
            return Math.exp(etaRestricted) / (1 + Math.exp(etaRestricted));
        }

        @Override
        double getEta(double mu)
        {
            double muRestricted = restrictMuToDomain(mu);
            return Math.log(muRestricted / (1 - muRestricted));
        }

        @Override
        double restrictMuToDomain(double mu)
        {
            double controledMu = mu;
            if (mu < minMu) 
                controledMu = minMu;
            if (mu > maxMu) 
                controledMu = maxMu;
            return controledMu;
        }
        
        double restrictEtaToDomain(double eta)
        {
            double controledEta = eta;
            if (controledEta < minEta) 
                controledEta = minEta;
            if (controledEta > maxEta) 
                controledEta = maxEta;
            return controledEta;
        }
    }, 
    
    LOG {
        private final double minMu = 0.00001;

        // ln(0.00001) is about -11.513, so getMu never returns less than 0.00001.
        private final double minEta = getEta(minMu);
        
        @Override
        double getDerivG(double mu)
        {
            // The clamp caps the derivative at 100000 for any mu at or below 0.00001.
            return 1 / restrictMuToDomain(mu);
        }
        
        @Override
        double getMu(double eta)
        {
            return Math.exp(restrictEtaToDomain(eta));
        }

        @Override
        double getEta(double mu)
        {
            return Math.log(restrictMuToDomain(mu));
        }
        
        @Override
        double restrictMuToDomain(double mu)
        {
            double controledMu = mu;
            if (mu < minMu) 
                controledMu = minMu;
            return controledMu;
        }
        
        double restrictEtaToDomain(double eta)
        {
            double controledEta = eta;
            if (controledEta < minEta) 
                controledEta = minEta;
            return controledEta;
        }
    };

    abstract double getDerivG(double mu);
    
    abstract double getMu(double eta);
    
    abstract double getEta(double mu);
    
    abstract double restrictMuToDomain(double mu);
}
