/*
 * Turns the values collected by a signature finder into lower and upper cutoffs (n1, n2) per
 * position, and into p-values. The Poisson variant fits one distribution to the finder's average
 * and uses the same cutoffs everywhere. The binomial variant treats a finder's value at a position
 * as successes out of that position's coverage, keeping one distribution per distinct coverage
 * value. setCutoff maps succes to ESTIMATED or COULD_NOT_ESTIMATE.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.basicstats.StatisticalTools;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateMap;

import java.util.Map;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;
import org.slf4j.Logger;

public abstract class CutOffCalculator {
    private static final Logger LOGGER  = ClcLogger.getLogger(ClcLogger.Core, "CutOffCalculator");
    /**
     * Set in each constructor; false makes finders skip scanning altogether.
     */
    protected boolean succes;

    public boolean isSucces() {
        return succes;
    }
    public abstract DoubleInt getCutOff(int mainPosition);

    public abstract double getPValue(int meanInRegion, int mainPosition);

    /**
     * Null means there is no single cutoff to show, as in the binomial variant.
     */
    public String getMinCutoffString() {
        return null;
    }

    public String getMaxCutoffString() {
        return null;
    }

    public abstract String getName();

    public static CutOffCalculator createPoissonCutoffs(SignatureFinder sf, double pValue) {
        return new CutOffCalculatorPoison(sf, pValue);
    }

    public static CutOffCalculator createBinomialCutoff(SignatureFinder sf, SignatureFinder coverageFinder, double pValue) {
        return new CutOffCalculatorBinomial(sf, coverageFinder, pValue);
    }

    private static class CutOffCalculatorPoison extends CutOffCalculator {
        private final DoubleInt cutoff;
        private PoissonDistribution p =null;

        private CutOffCalculatorPoison(SignatureFinder sf, double pValue) {
            this.cutoff = calcCuttof(sf, pValue);
            succes = cutoff!=null;
        }

        /**
         * Yields null when the mean is NaN or not positive, leaving p null; it also yields null
         * when the upper cutoff comes out 0, though p is already set by then.
         */
        private DoubleInt calcCuttof(SignatureFinder sf, double pValue) {
            double mean = sf.getAverage();
            if (Double.isNaN(mean)) {
                return null;
            } else if (mean <= 0) {
                return null;
            }
            p = new PoissonDistribution(mean);
            DoubleInt c =  StatisticalTools.calculateMinAndMaxCutoffPoisson(p, pValue);
            return (c.n2==0) ? null : c;

        }

        @Override
        public DoubleInt getCutOff(int mainPosition) {
            // The same cutoff pair is returned for every position.
            return cutoff;
        }

        @Override
        public double getPValue(int meanInRegion, int mainPosition) {
            // Only the non-positive or NaN mean cases leave p unset.
            if (p==null) {
                throw new IllegalStateException("Distribution could not be calculated, so we can't calculate p value");
            }
            return StatisticalTools.getPValue(p, meanInRegion);
        }

        @Override
        public String getMinCutoffString() {
            // Needs succes to be true, since cutoff is null otherwise.
            return ""+cutoff.n1;
        }

        @Override
        public String getMaxCutoffString() {
            return ""+cutoff.n2;
        }
        @Override
        public String getName() {
            return "Poison";
        }
    }

    private static class CutOffCalculatorBinomial extends CutOffCalculator {

        private final Map<Integer, DoubleInt> cutoff;
        private final Map<Integer, BinomialDistribution> dist;
        private final SignatureFinder sfc;

        private CutOffCalculatorBinomial(SignatureFinder sf, SignatureFinder converage, double pValue) {
            this.sfc = converage;
            dist =  CreateMap.of();
            this.cutoff = CreateMap.of();

            // No used matches, a zero finder sum, or an empty coverage distribution all end as no
            // estimate.
            if (sf.getCountUsed()==0) {
                succes = false;
                return;
            }
            FrequencyDistribution fdc = converage.getFrequencyDistribution();
            if ( sf.getSum()==0 || fdc.isEmpty()) {
                succes = false;
                return;
            }
            // The success probability is the finder's total divided by the coverage distribution's
            // sum; for example, 50 over 1000 gives 0.05.
            double p = (double)sf.getSum()/(double)fdc.getSum();

            // Each distinct coverage value becomes the trial count; for example, coverage 20 at p
            // 0.05 gives Binomial(20, 0.05) and its cutoff pair.
            for (FrequencyDistribution.Entry entry : fdc) {
                int value = entry.getElement().intValue();
                BinomialDistribution d = new BinomialDistribution(value, p);
                DoubleInt c = StatisticalTools.calculateMinAndMaxCutoffBinomial(d, pValue);
                dist.put(value,d );
                cutoff.put(value, c);
            }
            succes = true;
        }

        @Override
        public DoubleInt getCutOff(int mainPosition) {
            // Looked up by the coverage at the position; the maps hold only coverage values
            // present in fdc when this calculator was built.
            int trials = sfc.getValue(mainPosition);
            return  cutoff.get(trials);
        }

        @Override
        public double getPValue(int meanInRegion, int mainPosition) {
            int trials = sfc.getValue(mainPosition);
            BinomialDistribution p = dist.get(trials);
            // Logs the error when successes exceed trials, but still goes on to compute the
            // p-value.
            if (meanInRegion>trials) {
                LOGGER.error("Statistical assumptions failed at postion: "+mainPosition);
            }
            return StatisticalTools.getPValue(p, meanInRegion);
        }

        @Override
        public String getName() {
            return "Bionomial";
        }

    }
}
